/*
 * Stand-in for the PAX PED interface of the NeptuneLite DAL: only the members the library calls.
 */
package com.pax.dal;

import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.exceptions.PedDevException;

public interface IPed {
    void writeTIK(byte groupIndex, byte srcKeyIndex, byte[] keyValue, byte[] ksn, ECheckMode checkMode,
                  byte[] checkBuf) throws PedDevException;

    byte[] getDUKPTKsn(byte groupIndex) throws PedDevException;

    void incDUKPTKsn(byte groupIndex) throws PedDevException;

    void setKeyboardRandom(boolean random) throws PedDevException;

    DUKPTResult getDUKPTPin(byte groupIndex, String expPinLen, byte[] dataIn, EDUKPTPinMode mode,
                            int timeoutMs) throws PedDevException;

    DUKPTResult calcDUKPTDes(byte groupIndex, byte keyVarType, byte[] iv, byte[] dataIn, EDUKPTDesMode mode)
            throws PedDevException;
}
