/*
 * Stand-in for the PAX DAL's PED type enum: only the values the library uses.
 */
package com.pax.dal.entity;

public enum EPedType {
    INTERNAL
}
