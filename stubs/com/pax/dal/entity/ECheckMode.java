/*
 * Stand-in for the PAX DAL's key check value mode enum: only the values the library uses.
 */
package com.pax.dal.entity;

public enum ECheckMode {
    KCV_ENCRYPT_0
}
