/*
 * Stand-in for the PAX DAL's DUKPT PIN block format enum: only the values the library uses.
 */
package com.pax.dal.entity;

public enum EDUKPTPinMode {
    ISO9564_0
}
