/*
 * Stand-in for the PAX DAL's PED error codes: those the library tells apart, and those with which
 * the PED stand-in refuses a request.
 */
package com.pax.dal.exceptions;

public enum EPedDevException {
    PED_ERR_INPUT_CANCEL(-1, "PIN entry cancelled"),
    PED_ERR_INPUT_TIMEOUT(-2, "PIN entry timed out"),
    PED_ERR_PIN_BYPASS_BYFUNKEY(-3, "PIN bypassed by a function key"),
    PED_ERR_NO_PIN_INPUT(-4, "No PIN entered"),
    PED_ERR_NO_KEY(-5, "No key in the group"),
    PED_ERR_INVALID_PARAM(-6, "Invalid parameter");

    private final int errCode;
    private final String errMsg;

    EPedDevException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCodeFromBasement() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
