/*
 * Stand-in for the PAX DAL's PED exception: a PED error code and its message.
 */
package com.pax.dal.exceptions;

public class PedDevException extends Exception {
    private final int errCode;

    public PedDevException(EPedDevException error) {
        super(error.getErrMsg());
        this.errCode = error.getErrCodeFromBasement();
    }

    public int getErrCode() {
        return errCode;
    }
}
