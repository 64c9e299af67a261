/*
 * Stand-in, not part of either terminal SDK: what the PAX PED and the Telpo pinpad stand-ins share,
 * the keypad on which the cardholder types a PIN, and the TDES and ISO 9564 format 0 PIN block work
 * of their secure chips.
 */
package standin;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Terminal {

    private static String keyed;

    private Terminal() {
    }

    /**
     * Keys what the cardholder types at the next PIN entry, which takes it.
     *
     * @param keys the PIN's digits; "C" for the cancel key, "F" for a function key, "" for Enter
     *             alone; null for nothing, so that the entry times out
     */
    public static synchronized void keyIn(String keys) {
        keyed = keys;
    }

    /** @return what the cardholder keyed for this entry, which no later entry sees again */
    public static synchronized String takeKeyed() {
        String keys = keyed;
        keyed = null;
        return keys;
    }

    /**
     * TDES with a single, double or triple length key: ECB when iv is null, else CBC from iv.
     */
    public static byte[] tdes(byte[] key, byte[] data, boolean encrypt, byte[] iv) throws GeneralSecurityException {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            throw new InvalidKeyException("Key is not 8/16/24 bytes long");
        }
        byte[] key24 = new byte[24];
        for (int i = 0; i < key24.length; i++) {
            key24[i] = key[key.length == 24 ? i : i % 16 % key.length];
        }
        Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        } else {
            cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /**
     * @return the ISO 9564 format 0 PIN block of pin and the account number in pan's digits
     */
    public static byte[] pinBlock(String pin, String pan) {
        String digits = "000000000000" + pan.replaceAll("\\D", "");
        String account = "0000" + digits.substring(digits.length() - 13, digits.length() - 1);
        String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        byte[] block = HexFormat.of().parseHex(pinField);
        byte[] accountField = HexFormat.of().parseHex(account);
        for (int i = 0; i < block.length; i++) {
            block[i] ^= accountField[i];
        }
        return block;
    }
}
