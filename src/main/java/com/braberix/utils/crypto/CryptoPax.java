/*
 * Sets up DUKPT keys on a PAX terminal and then runs PIN and data encryption through its internal
 * PED. Software Triple-DES helpers derive an IPEK from a BDK and a KSN built from the device
 * serial number, and that IPEK is written into the PED. The PED then does all later DUKPT PIN and
 * data work itself. injectIPEK drives the setup path: hash the serial, build the initial KSN,
 * compute the IPEK and its check value, then call writeIPEK. After setup, incKSN advances the
 * PED's KSN and records in ksnStatus that a transaction has started; calcDUKPTDesEncrypt reuses
 * that KSN if one is already started, and calcDUKPTDesDecrypt ends the transaction.
 */
package com.braberix.utils.crypto;

import android.content.Context;

import com.braberix.api.shared.Logger;
import com.pax.dal.IDAL;
import com.pax.dal.IPed;
import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.exceptions.EPedDevException;
import com.pax.dal.exceptions.PedDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of <tt> CryptoProvider </ tt> backed by the internal PAX PED.
 */
public class CryptoPax implements CryptoProvider {

    //Lengths
    private static final int ONE_KEY_BITS_LENGTH = 64;
    /**
     * Key lengths are in bits: 64, 128 and 192 bits are 8, 16 and 24 key bytes, used to split a
     * key into one, two or three DES parts.
     */
    private static final int TWO_KEY_BITS_LENGTH = 128;
    private static final int THREE_KEY_BITS_LENGTH = 192;

    /**
     * The PED group and key index under which writeTIK stores the IPEK.
     */
    private static final byte BDK_GROUP_INDEX = 1;
    private static final byte DIVERSIFIED_KEY_INDEX = 0;
    /**
     * Passed to every PED DUKPT call in this class; its value equals BDK_GROUP_INDEX, the group
     * that writeIPEK writes to.
     */
    private static final byte DUKPT_DES_KEY_OPERATION = 1;

    /**
     * Largest chunk handed to the PED in one calcDUKPTDes call; longer input is split into chunks
     * of this size.
     */
    private static final int MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH = 2048;
    /**
     * INITIALIZED_TRANSACTION means the PED KSN has already been advanced for the current
     * exchange, so calcDUKPTDesEncrypt must not advance it again.
     */
    private static final int UNINITIATED_TRANSACTION = 0;
    private static final int INITIALIZED_TRANSACTION = 1;

    private static final String TWENTY_FOUR_ZEROS = "000000000000000000000000";

    /**
     * Plain text for computeKVC, which encrypts it under the key being checked.
     */
    private static final byte[] TWENTY_FOUR_ZEROS_BYTES = CryptoUtils.toByteArray(TWENTY_FOUR_ZEROS);
    /**
     * Starts uninitiated, so the first calcDUKPTDesEncrypt always advances the KSN; incKSN,
     * endOfTransaction and calcDUKPTDesEncrypt all read or change it.
     */
    private int ksnStatus = UNINITIATED_TRANSACTION;

    /**
     * Every PED call goes through this handle, and setContext can replace it.
     */
    private IPed ped;

    /**
     * Gets the internal PED through NeptuneLite and rethrows any failure as
     * CryptoInitializationException carrying only the original message, so this constructor never
     * finishes without a PED handle.
     */
    public CryptoPax(Context context) throws CryptoInitializationException {
        try {
            ped = NeptuneLiteUser.getInstance().getDal(context).getPed(EPedType.INTERNAL);
        } catch (Exception e) {
            throw new CryptoInitializationException(e.getMessage());
        }
    }

    /**
     * Uses a DAL the caller already holds; there is no exception handling here, so a failure in
     * getPed reaches the caller.
     */
    public CryptoPax(final IDAL dal) {
        ped = dal.getPed(EPedType.INTERNAL);
    }

    @Override
    public void setContext(Context context){
        // On failure the error is only logged and the previous PED handle stays in use.
        try {
            ped = NeptuneLiteUser.getInstance().getDal(context).getPed(EPedType.INTERNAL);
        } catch (Exception e) {
            Logger.INSTANCE.info(e.getMessage());
        }
    }

    /**
     * Encrypts a data block using Triple-DES using the specified key in ECB mode.
     *
     * @param key     The key used for encryption.
     * @param data    The clear text data to be encrypted.
     * @param padding The padding scheme
     * @return The encrypted data
     */
    public static byte[] encryptTripleDesECB(byte[] key, byte[] data, boolean padding) {
        // Set up front so the method never returns null; a cipher failure leaves an empty array.
        byte[] encrypted = new byte[0];

        CryptoBitSet bskey = CryptoUtils.toBitSet(key);
        CryptoBitSet k1, k2, k3;

        // The key length picks the keying option. 8 bytes gives K1=K2=K3, so Triple-DES behaves as
        // single DES; 16 bytes gives K1,K2,K1; 24 bytes uses three separate parts. Any other
        // length throws InvalidParameterException, which the catch below does not handle, so it
        // reaches the caller.
        if (bskey.length() == ONE_KEY_BITS_LENGTH) {
            k1 = bskey.get(0, ONE_KEY_BITS_LENGTH);
            k2 = k1;
            k3 = k1;
        } else if (bskey.length() == TWO_KEY_BITS_LENGTH) {
            k1 = bskey.get(0, ONE_KEY_BITS_LENGTH);
            k2 = bskey.get(ONE_KEY_BITS_LENGTH, TWO_KEY_BITS_LENGTH);
            k3 = k1;
        } else if (bskey.length() == THREE_KEY_BITS_LENGTH) {
            k1 = bskey.get(0, ONE_KEY_BITS_LENGTH);
            k2 = bskey.get(ONE_KEY_BITS_LENGTH, TWO_KEY_BITS_LENGTH);
            k3 = bskey.get(TWO_KEY_BITS_LENGTH, THREE_KEY_BITS_LENGTH);
        } else
            throw new InvalidParameterException("Key is not 8/16/24 bytes long.");

        byte[] kb1 = CryptoUtils.toByteArray(k1);
        byte[] kb2 = CryptoUtils.toByteArray(k2);
        byte[] kb3 = CryptoUtils.toByteArray(k3);
        byte[] key16 = CryptoUtils.concat(kb1, kb2);
        // Every option is expanded to a full 24-byte key, the form passed to SecretKeySpec with
        // DESede here.
        byte[] key24 = CryptoUtils.concat(key16, kb3);

        SecretKey encryptKey = new SecretKeySpec(key24, "DESede");

        try {

            // Get the cipher.
            Cipher encryptor;
            if (padding) {
                encryptor = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            } else {
                // Without padding the data length must be a multiple of 8; otherwise doFinal
                // throws IllegalBlockSizeException and the method returns an empty array.
                encryptor = Cipher.getInstance("DESede/ECB/NoPadding");
            }

            // Encrypt
            encryptor.init(Cipher.ENCRYPT_MODE, encryptKey);
            encrypted = encryptor.doFinal(data);
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | NoSuchAlgorithmException exc) {
            Logger.INSTANCE.error(exc);
            encrypted = new byte[0];
        }

        // Destroy any trace of the key material
        CryptoUtils.obliviate(k1);
        CryptoUtils.obliviate(k2);
        CryptoUtils.obliviate(k3);
        CryptoUtils.obliviate(kb1);
        CryptoUtils.obliviate(kb2);
        CryptoUtils.obliviate(kb3);
        CryptoUtils.obliviate(key16);
        CryptoUtils.obliviate(key24);
        CryptoUtils.obliviate(bskey);

        return encrypted;
    }

    /**
     * Compute Key Validation Code for a BDK.
     *
     * @param key key
     * @return The Key Validation Code. The first 6 characters of the TDES block
     */
    @Override
    public String computeKVC(byte[] key) {
        // An empty key returns an empty code without touching the cipher; any encryption failure
        // also ends in an empty string.
        if (key.length == 0)
            return "";

        byte[] kvc = null;
        try {
            // CBC with the all-zero IV of encryptTripleDes makes the first cipher block equal to
            // the ECB encryption of a zero block, so the extra blocks from padding are simply
            // ignored.
            kvc = encryptTripleDes(key, TWENTY_FOUR_ZEROS_BYTES, true);
        } catch (Exception exc) {
            Logger.INSTANCE.error(exc);
        }

        if (kvc != null) {
            String stringResult = CryptoUtils.toHex(kvc);
            // Hex gives two characters per byte, so these 6 characters are the first 3 bytes of
            // the first cipher block. Example: a result starting 8A 5C 3F gives "8A5C3F".
            return stringResult.substring(0, 6);
        }

        return "";
    }


    @Override
    public byte[] computeIPEK(byte[] bytes) {
        return new byte[0];
    }

    /**
     * Computes an IPEK.
     *
     * @param keySerialNumber key serial number
     * @param bdk             base derivation key
     * @return The IPEK for a specific BDK <tt> bdk </ tt> and the KSN <tt> ksn </ tt>.
     * The IPEK is the concatenation of the KSN encrypted with the BDK and the KSN encrypted with the masked BDK.
     */
    @Override
    public byte[] computeIPEK(byte[] keySerialNumber, byte[] bdk) {
        // Only 16- or 24-byte BDKs are accepted; an empty KSN or any other BDK length returns an
        // empty array instead of throwing.
        if (keySerialNumber.length == 0)
            return new byte[0];

        if (bdk.length != 16 && bdk.length != 24)
            return new byte[0];

        CryptoBitSet key = CryptoUtils.toBitSet(bdk);
        CryptoBitSet ksn = CryptoUtils.toBitSet(keySerialNumber);
        byte[][] ipek = new byte[2][8];

        try {
            // These are copies, so XORing the mask below leaves key unchanged; key is wiped
            // separately after the try.
            CryptoBitSet keyRegister = key.get(0, key.length());
            CryptoBitSet data = ksn.get(0, ksn.length());

            //Clear the ksn counter
            data.clear(59, 80);

            // Compute IPEK part 1 + IPEK part 2
            ipek[0] = encryptTripleDesECB(CryptoUtils.toByteArray(keyRegister), CryptoUtils.toByteArray(data.get(0, 64)), false);
            // The left half is the first 64 bits of the counter-cleared KSN, encrypted under the
            // BDK with no padding, so it is exactly 8 bytes. An empty result from
            // encryptTripleDesECB means a cipher failure and stops the derivation.
            if (ipek[0].length == 0)
                return new byte[0];

            String mask;
            // The mask is as long as the key so every key byte is XORed: 48 hex characters for a
            // 24-byte BDK, 32 for a 16-byte one.
            if (bdk.length == 24) {
                mask = "C0C0C0C000000000C0C0C0C000000000C0C0C0C000000000";
            } else {
                mask = "C0C0C0C000000000C0C0C0C000000000";
            }
            keyRegister.xor(CryptoUtils.toBitSet(CryptoUtils.toByteArray(mask)));
            // The right half encrypts the same KSN block under the masked key, so a successful
            // result is always 16 bytes: left half followed by right half.
            ipek[1] = encryptTripleDesECB(CryptoUtils.toByteArray(keyRegister), CryptoUtils.toByteArray(data.get(0, 64)), false);
            if (ipek[1].length == 0)
                return new byte[0];

            //Destroys any trace of the keys
            CryptoUtils.obliviate(keyRegister);
            CryptoUtils.obliviate(data);

        } catch (Exception exc) {
            Logger.INSTANCE.error(exc);
            return new byte[0];
        }

        // Destroy any trace of the intermediate keys
        CryptoUtils.obliviate(key);
        CryptoUtils.obliviate(ksn);
        return CryptoUtils.concat(ipek[0], ipek[1]);
    }

    /**
     * Computes the "Initial KSN" assuming the serial number is X.YYYY.
     *
     * @param serial The serial number
     * @return The "Initial KSN" assuming the serial number is X.YYYY
     */
    @Override
    public byte[] computeInitialKsn(String serial) {
        // CryptoUtils.kSNHash reduces the serial to an int before the byte layout below is
        // applied.
        return computeInitialKsn(CryptoUtils.kSNHash(serial));
    }

    /**
     * Computes the "Initial KSN" assuming the serial number is X.YYYY.
     *
     * @param serial The hashed serial number.
     * @return The "Initial KSN" assuming the serial number is X.YYYY
     */
    @Override
    public byte[] computeInitialKsn(int serial) {
        // The fixed prefix fills bytes 0 to 4 of the 10-byte KSN.
        byte[] prefixBytes = CryptoUtils.toByteArray("00000F4CC5");
        byte[] ksn = new byte[10];

        ksn[0] = prefixBytes[0];
        ksn[1] = prefixBytes[1];
        ksn[2] = prefixBytes[2];
        ksn[3] = prefixBytes[3];
        ksn[4] = prefixBytes[4];

        // The low 19 bits of serial fill bytes 5 and 6 and the top 3 bits of byte 7; the byte
        // casts drop any higher bits. Example: serial 0x7FFFF gives FF FF E0. The low 5 bits of
        // byte 7 and bytes 8 and 9 stay zero.
        ksn[5] = (byte)(serial >> 11);
        ksn[6] = (byte)(serial >> 3);
        ksn[7] = (byte)(serial << 5);
        ksn[8] = 0;
        ksn[9] = 0;

        return ksn;
    }

    @Override
    public byte[] computeInitialKsn(int first, int second) {
        return new byte[0];
    }

    @Override
    public String injectBDK(byte[] bdk) {
        return null;
    }

    /**
     * Derives the IPEK from the BDK and the initial KSN and writes it into the PED.
     *
     * @param bdk The BDK key data
     * @return The Key Validation Code, or an empty string on failure
     */
    @Override
    public String injectIPEK(byte[] bdk) {
        // An empty BDK returns an empty string before any serial number is read.
        if (bdk.length == 0)
            return "";

        // Get the serial number
        byte[] ksn;
        byte[] ipek;
        String kvc;
        try {
            // Ties the KSN to this device: its serial number is hashed and then laid out by
            // computeInitialKsn(int).
            int sn = CryptoUtils.kSNHash(CryptoUtils.getSerialNumber());
            ksn = this.computeInitialKsn(sn);

            //Compute the IPEK according to the initial KSN and the BDK
            ipek = this.computeIPEK(ksn, bdk);
            // Derivation errors show up as an empty IPEK and are reported as an empty string; a
            // PED write error instead passes on writeIPEK's null.
            if (ipek.length == 0)
                return "";

            // Write the IPEK
            kvc = writeIPEK(ipek, ksn);

            //Destroys any trace of the IPEK and the ksn
            CryptoUtils.obliviate(ksn);
            CryptoUtils.obliviate(ipek);
        } catch (Exception exc) {
            Logger.INSTANCE.error(exc);
            return "";
        }

        return kvc;
    }

    /**
     * Splits the key the same way as encryptTripleDesECB but uses CBC mode with an all-zero IV,
     * and throws every cipher exception to the caller instead of returning an empty array.
     */
    public byte[] encryptTripleDes(byte[] key, byte[] data, boolean padding) throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {

        CryptoBitSet bskey = CryptoUtils.toBitSet(key);
        CryptoBitSet k1, k2, k3;

        if (bskey.length() == ONE_KEY_BITS_LENGTH) {
            k1 = bskey.get(0, ONE_KEY_BITS_LENGTH);
            k2 = k1;
            k3 = k1;
        } else if (bskey.length() == TWO_KEY_BITS_LENGTH) {
            k1 = bskey.get(0, ONE_KEY_BITS_LENGTH);
            k2 = bskey.get(ONE_KEY_BITS_LENGTH, TWO_KEY_BITS_LENGTH);
            k3 = k1;
        } else if (bskey.length() == THREE_KEY_BITS_LENGTH) {
            k1 = bskey.get(0, ONE_KEY_BITS_LENGTH);
            k2 = bskey.get(ONE_KEY_BITS_LENGTH, TWO_KEY_BITS_LENGTH);
            k3 = bskey.get(TWO_KEY_BITS_LENGTH, THREE_KEY_BITS_LENGTH);
        } else {
            throw new InvalidParameterException("Key is not 8/16/24 bytes long.");
        }

        byte[] kb1 = CryptoUtils.toByteArray(k1);
        byte[] kb2 = CryptoUtils.toByteArray(k2);
        byte[] kb3 = CryptoUtils.toByteArray(k3);
        byte[] key16 = CryptoUtils.concat(kb1, kb2);
        byte[] key24 = CryptoUtils.concat(key16, kb3);

        // new byte[8] is zero-filled, so every call starts from the same chaining value.
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);

        SecretKey skey = new SecretKeySpec(key24, "DESede");

        // Get the cipher.
        Cipher encryptor;
        if (padding) {
            encryptor = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        } else {
            encryptor = Cipher.getInstance("DESede/CBC/NoPadding");
        }

        // Encrypt
        encryptor.init(Cipher.ENCRYPT_MODE, skey, iv);
        byte[] encrypted = encryptor.doFinal(data);

        // Destroy any trace of the key material
        CryptoUtils.obliviate(k1);
        CryptoUtils.obliviate(k2);
        CryptoUtils.obliviate(k3);
        CryptoUtils.obliviate(kb1);
        CryptoUtils.obliviate(kb2);
        CryptoUtils.obliviate(kb3);
        CryptoUtils.obliviate(key16);
        CryptoUtils.obliviate(key24);
        CryptoUtils.obliviate(bskey);

        return encrypted;
    }

    /**
     * Writes the IPEK and the key serial number into the PED key registry.
     *
     * @param ipek I initial PIN encryption key.
     * @param ksn  key serial number.
     * @return Key Validation Code.
     */
    @Override
    public String writeIPEK(byte[] ipek, byte[] ksn) {
        // The KVC is computed in software from the IPEK and passed to the PED with KCV_ENCRYPT_0,
        // so the PED can confirm it received the same key; its 6 hex characters become 3 bytes.
        String kvc;
        try {
            kvc = computeKVC(ipek);
            byte[] byteTikKcv = CryptoUtils.toByteArray(kvc);
            // Stores the IPEK and the initial KSN under BDK_GROUP_INDEX and DIVERSIFIED_KEY_INDEX;
            // later DUKPT calls derive their keys from this entry.
            ped.writeTIK(BDK_GROUP_INDEX, DIVERSIFIED_KEY_INDEX, ipek, ksn, ECheckMode.KCV_ENCRYPT_0, byteTikKcv);
            CryptoUtils.obliviate(byteTikKcv);
        } catch (PedDevException e) {
            Logger.INSTANCE.error(e);
            // A PED rejection is reported as null, unlike the empty strings on injectIPEK's other
            // failure paths.
            return null;
        }
        return kvc;
    }

    /**
     * Calculate the DukptDes encryption transform according to the ANSI X9.24 standard.
     *
     * @param clearDataBytes the data to encrypt.
     * @return the encrypted data in the DukptDes format.
     */
    @Override
    public byte[] calcDUKPTDesEncrypt(byte[] clearDataBytes) {
        // If incKSN has already run, for example for a PIN entry, that KSN is reused; otherwise
        // the KSN is advanced here, and a failed increment makes the method return an empty array.
        if ((ksnStatus == INITIALIZED_TRANSACTION) || (incKSN())) {
            byte[] iv = new byte[8];

            // Destroys any trace of iv array
            CryptoUtils.obliviate(iv);

            // The data is padded here because calcDUKPTDes passes its input to the PED unchanged.
            byte[] clearPaddedDataBytes = CryptoUtils.composePaddedClearText(clearDataBytes);

            ByteArrayOutputStream encrypted = calcDUKPTDes(clearPaddedDataBytes, iv, EDUKPTDesMode.CBC_ENCRYPTION);
            if (encrypted.size() > 0) {
                try {

                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    // The SMID is built from the PED's current KSN, the one this encryption just
                    // used, together with the zero IV.
                    String smid = CryptoUtils.generateSMIDForEncryption(ped.getDUKPTKsn(DUKPT_DES_KEY_OPERATION), iv);
                    if (smid.length() > 0) {
                        // Output layout: three ASCII characters giving the SMID length, then the
                        // rest of the SMID converted from hex to bytes, then the cipher text.
                        // calcDUKPTDesDecrypt reads it back in the same order.
                        String smidLength = smid.substring(0, 3);
                        result.write(smidLength.getBytes(StandardCharsets.UTF_8));
                        result.write(CryptoUtils.toByteArray(smid.substring(3)));
                        result.write(encrypted.toByteArray());
                        return result.toByteArray();
                    } else {
                        return new byte[0];
                    }
                } catch (IOException | PedDevException e) {
                    Logger.INSTANCE.error(e);
                    return new byte[0];
                }
            }
        }
        return new byte[0];
    }

    /**
     * Calculate the DukptDes decryption transform according to the ANSI X9.24 standard.
     *
     * @param encryptedData the data to decrypt.
     * @return the clear data decrypted.
     */
    @Override
    public byte[] calcDUKPTDesDecrypt(byte[] encryptedData) {

        // Returns an empty array when parseSMID cannot read the header, before any PED call.
        SMID smid = CryptoUtils.parseSMID(encryptedData);
        if (smid == null) {
            return new byte[0];
        }

        // The three leading ASCII digits are read as the byte length of the SMID body, and the
        // cipher text starts right after it. Example: a prefix "012" puts the cipher text at
        // offset 15.
        int smidLength = Integer.parseInt(new String(Arrays.copyOfRange(encryptedData, 0, 3)));
        int offset = smidLength + 3;

        byte[] dataEncrypted = Arrays.copyOfRange(encryptedData, offset, encryptedData.length);

        ByteArrayOutputStream result = calcDUKPTDes(dataEncrypted, smid.getIv(), EDUKPTDesMode.CBC_DECRYPTION);

        // Ends the transaction even when the PED call failed, so the next encryption advances the
        // KSN again.
        endOfTransaction();

        if (result.size() > 0) {
            // the unpadded result
            return CryptoUtils.getClearText(result.toByteArray());
        } else {
            return new byte[0];
        }
    }

    /**
     * Get the DukptDes PIN.
     *
     * <p>Increments the KSN and prompts the cardholder to enter a PIN on the PED, returning the
     * PIN block in ISO 9564 format 0.
     *
     * @param panBlock    The primary account number block.
     * @param dialogTitle Unused.
     * @param formater    The expected PIN lengths.
     * @param timeout     PED timeout in seconds.
     * @return The encrypted PIN block, null if the PED returned no result, or an empty array if the KSN
     * could not be incremented.
     */

    @Override
    public byte[] getDUKPTPinPax(String panBlock, String dialogTitle, String formater, int timeout)
            throws UserCancelException, UserTimeoutException, GeneralException, PinByPassByFunkeyException, NoPinInputException {

        byte[] pinBlock;

        try {
            // The KSN is advanced for every PIN entry whatever ksnStatus holds, and incKSN leaves
            // ksnStatus initialized, so a following calcDUKPTDesEncrypt reuses this KSN.
            if (incKSN()) {

                ped.setKeyboardRandom(false);
                // timeout is in seconds and the PED takes milliseconds, so 30 becomes 30000;
                // dialogTitle is not passed on.
                DUKPTResult dukptResult = ped.getDUKPTPin(DUKPT_DES_KEY_OPERATION
                        , formater
                        , panBlock.getBytes()
                        , EDUKPTPinMode.ISO9564_0
                        , (timeout * 1000));

                if (dukptResult != null) {
                    pinBlock = dukptResult.getResult();
                } else {
                    pinBlock = null;
                }
            } else {
                return new byte[0];
            }

        } catch (PedDevException e) {
            Logger.INSTANCE.error("Exception inside getDUKPTPinPax : " + e.toString());
            // PED error codes are mapped to separate exceptions so callers can tell cancel,
            // timeout, bypass and missing PIN apart; any other code becomes GeneralException.
            if (e.getErrCode() == EPedDevException.PED_ERR_INPUT_CANCEL.getErrCodeFromBasement()) {
                throw new UserCancelException();
            } else if (e.getErrCode() == EPedDevException.PED_ERR_INPUT_TIMEOUT.getErrCodeFromBasement()) {
                throw new UserTimeoutException();
            } else if (e.getErrCode() == EPedDevException.PED_ERR_PIN_BYPASS_BYFUNKEY.getErrCodeFromBasement()) {
                throw new PinByPassByFunkeyException(e.getMessage());
            } else if (e.getErrCode() == EPedDevException.PED_ERR_NO_PIN_INPUT.getErrCodeFromBasement()) {
                throw new NoPinInputException(e.getMessage());
            } else {
                throw new GeneralException(e.getMessage());
            }
        }

        return pinBlock;
    }

    @Override
    public boolean incKSN() {
        try {
            // startTransaction runs only after the PED accepts the increment; on failure ksnStatus
            // keeps its old value and false is returned.
            ped.incDUKPTKsn(DUKPT_DES_KEY_OPERATION);
            startTransaction();
        } catch (PedDevException e) {
            Logger.INSTANCE.error(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean endOfTransaction() {
        // Returns false whatever happens; only the state change matters.
        ksnStatus = UNINITIATED_TRANSACTION;
        return false;
    }

    @Override
    public boolean startTransaction() {
        // Returns false whatever happens; only the state change matters.
        ksnStatus = INITIALIZED_TRANSACTION;
        return false;
    }

    public ByteArrayOutputStream calcDUKPTDes(byte[] clearData, byte[] iv, EDUKPTDesMode mode) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBaos;
        ByteArrayInputStream dataInput;

        DUKPTResult dukptResult = null;

        byte[] block;
        int nextCount;
        int blockSize;

        try {
            dataBaos = new ByteArrayOutputStream();

            dataInput = new ByteArrayInputStream(clearData);

            // Input shorter than MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH goes in one call; longer input
            // goes in chunks of that size, with the remainder last. Example: 5000 bytes are sent
            // as 2048, 2048 and then 904.
            if (clearData.length < MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH) {
                blockSize = clearData.length;
            } else {
                blockSize = MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH;
            }

            nextCount = blockSize;

            block = new byte[MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH];

            // Empty input skips the loop and returns an empty stream, which callers treat as
            // failure.
            while (dataInput.available() > 0) {

                int size = dataInput.read(block, 0, nextCount);
                dataBaos.write(block, 0, size);

                dukptResult = ped.calcDUKPTDes(DUKPT_DES_KEY_OPERATION, DUKPT_DES_KEY_OPERATION, iv, dataBaos.toByteArray(), mode);

                // CBC chaining: the next block uses the last cipher block as IV
                if (mode == EDUKPTDesMode.CBC_DECRYPTION) {
                    // When decrypting, the chaining value for the next chunk is the last 8 bytes
                    // of this cipher-text chunk, copied from block before block is wiped below.
                    iv = Arrays.copyOfRange(block, size - 8, size);
                } else if (dukptResult != null) {
                    // When encrypting, the chaining value is the last 8 bytes of the cipher text
                    // the PED just returned.
                    iv = Arrays.copyOfRange(dukptResult.getResult(), dukptResult.getResult().length - 8, dukptResult.getResult().length);
                }

                dataBaos.reset();

                // A null PED result writes nothing and leaves nextCount unchanged, so the loop
                // reads the next chunk with the same size.
                if (dukptResult != null) {
                    result.write(dukptResult.getResult());

                    if (dataInput.available() > MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH) {
                        nextCount = MAXIMUN_INPUT_ARRAY_CIPHER_LENGTH;
                    } else {
                        nextCount = dataInput.available();
                    }

                    //Obliviate
                    CryptoUtils.obliviate(block);
                }
            }
        } catch (PedDevException | IOException e) {
            Logger.INSTANCE.error(e);
            // Any PED or stream error throws away the partial output and returns an empty stream.
            return new ByteArrayOutputStream();
        }

        return result;
    }

    /**
     * check if terminal is maybe already a ready
     *
     * @return boolean
     */
    @Override
    public boolean keyIsReady() {
        try {

            //throws PedDevException when the key is not initialized
            ped.getDUKPTKsn(DUKPT_DES_KEY_OPERATION);
        } catch (PedDevException e) {
            return false;
        }
        return true;
    }

    @Override
    @Nullable
    public Object getPin(@NotNull PinParameters pinParameters, @NotNull Continuation<? super PinResult> continuation) {
        return null;
    }
}
