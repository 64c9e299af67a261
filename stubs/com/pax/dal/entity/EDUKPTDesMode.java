/*
 * Stand-in for the PAX DAL's DUKPT data cipher mode enum: only the values the library uses.
 */
package com.pax.dal.entity;

public enum EDUKPTDesMode {
    CBC_ENCRYPTION, CBC_DECRYPTION
}
