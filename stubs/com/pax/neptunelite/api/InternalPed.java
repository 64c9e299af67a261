/*
 * Stand-in for the PAX internal PED, not part of the SDK: keeps each group's key and KSN for the
 * process, does TDES under the key as written (no derivation per transaction), and takes the PIN
 * that standin.Terminal.keyIn keyed.
 */
package com.pax.neptunelite.api;

import com.pax.dal.IPed;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.PedDevException;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.Terminal;

class InternalPed implements IPed {
    static final InternalPed PED = new InternalPed();

    private final Map<Byte, byte[]> keys = new HashMap<>();
    private final Map<Byte, byte[]> ksns = new HashMap<>();

    @Override
    public synchronized void writeTIK(byte groupIndex, byte srcKeyIndex, byte[] keyValue, byte[] ksn,
                                      ECheckMode checkMode, byte[] checkBuf) throws PedDevException {
        byte[] kcv = tdes(keyValue, new byte[8], true, null);
        if (ksn == null || ksn.length != 10 || checkBuf == null || checkBuf.length > kcv.length
                || !Arrays.equals(Arrays.copyOf(kcv, checkBuf.length), checkBuf)) {
            throw new PedDevException(EPedDevException.PED_ERR_INVALID_PARAM);
        }
        keys.put(groupIndex, keyValue.clone());
        ksns.put(groupIndex, ksn.clone());
    }

    @Override
    public synchronized byte[] getDUKPTKsn(byte groupIndex) throws PedDevException {
        key(groupIndex);
        return ksns.get(groupIndex).clone();
    }

    /** Adds one to the KSN's 21-bit transaction counter. */
    @Override
    public synchronized void incDUKPTKsn(byte groupIndex) throws PedDevException {
        key(groupIndex);
        byte[] ksn = ksns.get(groupIndex);
        int counter = ((ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF)) + 1;
        if (counter > 0x1FFFFF) {
            throw new PedDevException(EPedDevException.PED_ERR_INVALID_PARAM);
        }
        ksn[7] = (byte) ((ksn[7] & 0xE0) | counter >> 16);
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
    }

    @Override
    public void setKeyboardRandom(boolean random) {
        // The stand-in's keypad has no layout to shuffle.
    }

    /**
     * @param expPinLen the PIN lengths accepted, separated by commas
     * @param dataIn    the card's PAN
     * @return the ISO 9564 format 0 PIN block encrypted under the group's key
     */
    @Override
    public synchronized DUKPTResult getDUKPTPin(byte groupIndex, String expPinLen, byte[] dataIn, EDUKPTPinMode mode,
                                                int timeoutMs) throws PedDevException {
        byte[] key = key(groupIndex);
        // In this stub the PIN is whatever Terminal.keyIn queued, and nothing queued is an
        // immediate timeout; a real PED waits for keypad entry up to timeoutMs. The mode argument
        // is ignored.
        String pin = Terminal.takeKeyed();
        if (pin == null) {
            throw new PedDevException(EPedDevException.PED_ERR_INPUT_TIMEOUT);
        } else if (pin.contains("C")) {
            throw new PedDevException(EPedDevException.PED_ERR_INPUT_CANCEL);
        } else if (pin.contains("F")) {
            throw new PedDevException(EPedDevException.PED_ERR_PIN_BYPASS_BYFUNKEY);
        } else if (pin.isEmpty()) {
            throw new PedDevException(EPedDevException.PED_ERR_NO_PIN_INPUT);
        } else if (!Arrays.asList(expPinLen.split(",")).contains(String.valueOf(pin.length()))) {
            throw new PedDevException(EPedDevException.PED_ERR_INVALID_PARAM);
        }
        return new DUKPTResult(tdes(key, Terminal.pinBlock(pin, new String(dataIn)), true, null));
    }

    /** TDES-CBC from iv under the group's key. */
    @Override
    public synchronized DUKPTResult calcDUKPTDes(byte groupIndex, byte keyVarType, byte[] iv, byte[] dataIn,
                                                 EDUKPTDesMode mode) throws PedDevException {
        // This stub ignores keyVarType and the KSN and encrypts under the written key as is, while
        // a DUKPT PED derives a fresh key from the KSN for each transaction.
        return new DUKPTResult(tdes(key(groupIndex), dataIn, mode == EDUKPTDesMode.CBC_ENCRYPTION, iv));
    }

    private byte[] key(byte groupIndex) throws PedDevException {
        byte[] key = keys.get(groupIndex);
        if (key == null) {
            throw new PedDevException(EPedDevException.PED_ERR_NO_KEY);
        }
        return key;
    }

    private static byte[] tdes(byte[] key, byte[] data, boolean encrypt, byte[] iv) throws PedDevException {
        try {
            return Terminal.tdes(key, data, encrypt, iv);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new PedDevException(EPedDevException.PED_ERR_INVALID_PARAM);
        }
    }
}
