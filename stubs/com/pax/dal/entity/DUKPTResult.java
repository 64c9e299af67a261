/*
 * Stand-in for the PAX DAL's DUKPT result: the output data of a PED operation.
 */
package com.pax.dal.entity;

public class DUKPTResult {
    private final byte[] result;

    public DUKPTResult(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }
}
