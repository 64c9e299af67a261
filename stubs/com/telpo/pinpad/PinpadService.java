/*
 * Stand-in for the Telpo pinpad service: one process-wide table of key slots (DUKPT slots also hold
 * a KSN), TDES under the key as written (no derivation per transaction), and the PIN that
 * standin.Terminal.keyIn keyed. Results are 0 on success, else a negative code; while the service
 * is closed (before Open, after Close) every call fails.
 */
package com.telpo.pinpad;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.Terminal;

public class PinpadService {
    private static final int ERROR = -1;
    private static final int NO_KEY = -2;
    private static final int CANCEL = -3;
    private static final int TIMEOUT = -4;
    private static final int FUNCTION_KEY = -5;
    private static final int NO_PIN = -6;
    private static final int NOT_OPEN = -7;

    private static final Map<Integer, byte[]> keys = new HashMap<>();
    private static final Map<Integer, byte[]> ksns = new HashMap<>();
    private static int session = -1;
    private static boolean open;

    public static synchronized int Open(Context context) {
        open = true;
        return 0;
    }

    public static synchronized int Close() {
        open = false;
        return 0;
    }

    public static synchronized int TP_WriteDesKey(int keyIndex, byte[] key, int keyType, int mkIndex) {
        if (!open) {
            return NOT_OPEN;
        }
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return ERROR;
        }
        keys.put(keyIndex, key.clone());
        ksns.remove(keyIndex);
        return 0;
    }

    public static synchronized int TP_PinpadWriteDukptIPEK(byte[] ipek, byte[] ksn, int keyIndex, int mode, int mkIndex) {
        if (ksn == null || ksn.length != 10 || TP_WriteDesKey(keyIndex, ipek, 0, mkIndex) != 0) {
            return ERROR;
        }
        ksns.put(keyIndex, ksn.clone());
        return 0;
    }

    public static synchronized int TP_PinpadCheckKey(int keyType, int keyIndex) {
        if (!open) {
            return NOT_OPEN;
        }
        return keys.containsKey(keyIndex) ? 0 : NO_KEY;
    }

    public static synchronized int TP_PinpadDeleteKey(int keyType, int keyIndex) {
        if (!open) {
            return NOT_OPEN;
        }
        keys.remove(keyIndex);
        ksns.remove(keyIndex);
        return 0;
    }

    /** TDES-ECB of in under key, mode 1 encrypting and 0 decrypting; see des. */
    public static synchronized int TP_Des(byte[] in, byte[] out, byte[] key, int mode) {
        return des(key, in, out, mode);
    }

    public static synchronized int TP_DesByKeyIndex(int keyIndex, byte[] in, byte[] out, int mode) {
        return des(keys.get(keyIndex), in, out, mode);
    }

    public static synchronized int TP_PinpadDukptSessionStart(int keyIndex) {
        if (!open) {
            return NOT_OPEN;
        }
        session = keyIndex;
        return 0;
    }

    public static synchronized int TP_PinpadDukptSessionEnd() {
        if (!open) {
            return NOT_OPEN;
        }
        session = -1;
        return 0;
    }

    /** TDES-ECB under the session slot's key; ksn gets the slot's KSN. */
    public static synchronized int TP_PinpadDukptDes(byte[] in, byte[] out, byte[] ksn, int mode) {
        if (!ksns.containsKey(session)) {
            return NO_KEY;
        }
        System.arraycopy(ksns.get(session), 0, ksn, 0, 10);
        return des(keys.get(session), in, out, mode);
    }

    /** The TDES-CBC MAC of data under the session slot's key; ksn gets the slot's KSN. */
    public static synchronized int TP_PinpadDukptGetMac(byte[] data, byte[] mac, byte[] ksn) {
        if (!open) {
            return NOT_OPEN;
        }
        if (!ksns.containsKey(session)) {
            return NO_KEY;
        }
        try {
            byte[] cipher = Terminal.tdes(keys.get(session), Arrays.copyOf(data, (data.length + 7) / 8 * 8), true, new byte[8]);
            System.arraycopy(cipher, cipher.length - 8, mac, 0, 8);
        } catch (GeneralSecurityException e) {
            return ERROR;
        }
        System.arraycopy(ksns.get(session), 0, ksn, 0, 10);
        return 0;
    }

    public static synchronized int TP_PinpadDukptSetKSN(int keyIndex, byte[] ksn) {
        if (!open) {
            return NOT_OPEN;
        }
        if (!ksns.containsKey(keyIndex) || ksn == null || ksn.length != 10) {
            return NO_KEY;
        }
        ksns.put(keyIndex, ksn.clone());
        return 0;
    }

    /** Pin_Block gets the clear ISO 9564 format 0 block of the keyed PIN and CardNo. */
    public static int TP_PinpadGetPinCustomize(PinParam param, PinTextInfo[] text, int a, int b, int c) {
        // The prompt texts, the three int arguments and WaitSec are ignored here: nothing is drawn
        // and no time passes, so an entry with nothing keyed fails at once with TIMEOUT, whereas
        // the real pinpad draws the prompts and waits for the cardholder's keys.
        return enterPin(param, null);
    }

    /** Pin_Block gets the ISO 9564 format 0 block of the keyed PIN and CardNo, encrypted under slot KeyIndex. */
    public static int TP_PinpadDukptGetPinCustomize(PinParam param, PinTextInfo[] text, int a, int b, int c) {
        byte[] key = keys.get(param.KeyIndex);
        return key == null ? NO_KEY : enterPin(param, key);
    }

    private static int enterPin(PinParam param, byte[] key) {
        if (!open) {
            return NOT_OPEN;
        }
        String pin = Terminal.takeKeyed();
        if (pin == null) {
            return TIMEOUT;
        } else if (pin.contains("C")) {
            return CANCEL;
        } else if (pin.contains("F")) {
            return FUNCTION_KEY;
        } else if (pin.isEmpty()) {
            return NO_PIN;
        } else if (pin.length() < param.MinPinLen || pin.length() > param.MaxPinLen) {
            return ERROR;
        }
        byte[] block = Terminal.pinBlock(pin, param.CardNo);
        param.Pin_Block = key == null ? block : new byte[8];
        return key == null ? 0 : des(key, block, param.Pin_Block, 1);
    }

    /**
     * An input shorter than a block is zero-filled, and out takes as many bytes as it holds.
     */
    private static int des(byte[] key, byte[] in, byte[] out, int mode) {
        if (!open) {
            return NOT_OPEN;
        }
        if (key == null) {
            return NO_KEY;
        }
        try {
            byte[] result = Terminal.tdes(key, Arrays.copyOf(in, Math.max(8, (in.length + 7) / 8 * 8)), mode == 1, null);
            System.arraycopy(result, 0, out, 0, Math.min(out.length, result.length));
            return 0;
        } catch (GeneralSecurityException e) {
            return ERROR;
        }
    }
}
