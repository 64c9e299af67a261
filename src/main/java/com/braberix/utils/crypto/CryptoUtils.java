/*
 * Converts between hex text, bytes and MSB-first bit sets, pads clear text to whole 8-byte TDES
 * blocks and strips that padding, and builds and reads the SMID header. In the tests an encrypted
 * frame is the SMID's length digits in ASCII, its KSN and IV as raw bytes, then TDES-CBC of the
 * padded text. All methods are static and keep no state, and only the SMID methods check for null.
 */
package com.braberix.utils.crypto;

import android.os.Build;

import com.braberix.api.shared.Logger;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;

/**
 * Conversions, padding and SMID framing shared by the crypto providers.
 */
public final class CryptoUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private static final int BLOCK_LENGTH = 8;
	private static final int SMID_LENGTH_DIGITS = 3;

	private CryptoUtils() {
	}

	/**
	 * @param hex hexadecimal digits, in either case
	 * @return the bytes they spell
	 */
	public static byte[] toByteArray(String hex) {
		// Two digits make each byte, high digit first: 0A gives 10. Integer division drops an odd
		// last digit.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	/**
	 * @param bytes the bytes
	 * @return their hexadecimal digits, upper case
	 */
	public static String toHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension. Byte F0 is -16, shifting gives -1, and masking gives
			// 15, so the digit is F.
			hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(hex);
	}

	/**
	 * @param bytes the bytes
	 * @return a CryptoBitSet of 8 bits a byte, bit 0 being the most significant bit of byte 0
	 */
	public static CryptoBitSet toBitSet(byte[] bytes) {
		CryptoBitSet bits = new CryptoBitSet(bytes.length * 8);
		for (int i = 0; i < bytes.length * 8; i++) {
			bits.set(i, (bytes[i / 8] & (0x80 >> (i % 8))) != 0);
		}
		return bits;
	}

	/**
	 * The inverse of {@link #toBitSet(byte[])}.
	 *
	 * @param bits the bits, bit 0 being the most significant bit of byte 0
	 * @return the bytes
	 */
	public static byte[] toByteArray(CryptoBitSet bits) {
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		// CryptoRulesTest expects length() to be the set's full size, so trailing zero bytes
		// survive: the bits of 01 00 give two bytes, not one.
		for (int i = bits.nextSetBit(0); i >= 0 && i < bits.length(); i = bits.nextSetBit(i + 1)) {
			bytes[i / 8] |= (byte) (0x80 >> (i % 8));
		}
		return bytes;
	}

	public static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Overwrites sensitive data with zeros.
	 */
	public static void obliviate(byte[] data) {
		Arrays.fill(data, (byte) 0);
	}

	/**
	 * Clears every bit of sensitive data.
	 */
	public static void obliviate(BitSet data) {
		data.clear();
	}

	/**
	 * @return the device serial number, or null when the app may not read it
	 */
	public static String getSerialNumber() {
		try {
			// Build.getSerial throws SecurityException when the app lacks the permission it needs.
			return Build.getSerial();
		} catch (SecurityException e) {
			Logger.INSTANCE.error(e);
			return null;
		}
	}

	public static String getSerialNumberWithouthLetters(String serial) {
		// Every non-letter stays, so TP12.3456 becomes 12.3456; in the tests CryptoTelpo's KSN
		// matches the hash of that form.
		return serial.replaceAll("[A-Za-z]", "");
	}

	/**
	 * @param serial the device serial number
	 * @return a stable int from the serial, the serial part of the initial KSN
	 */
	public static int kSNHash(String serial) {
		// The Java spec fixes String.hashCode, so every device gets the same value; it may be
		// negative, and distinct serials can collide.
		return serial.hashCode();
	}

	/**
	 * Pads data to whole 8-byte blocks: n bytes of value n, 1 to 8 of them, so a whole block is added
	 * to data that is already a whole number of blocks.
	 */
	public static byte[] composePaddedClearText(byte[] data) {
		// For ABC, 8 - 3 % 8 = 5, giving 41 42 43 and then five 05 bytes. Eight bytes give padding
		// 8, for 16 in all.
		int padding = BLOCK_LENGTH - data.length % BLOCK_LENGTH;
		byte[] padded = Arrays.copyOf(data, data.length + padding);
		Arrays.fill(padded, data.length, padded.length, (byte) padding);
		return padded;
	}

	/**
	 * Removes the padding that {@link #composePaddedClearText(byte[])} added.
	 *
	 * @return the clear text, or the data unchanged when it does not end in such padding
	 */
	public static byte[] getClearText(byte[] padded) {
		// Only the last byte is read, and it is signed, so 80 to FF count as negative and leave
		// the data unchanged. An empty array gives 0 and is also returned unchanged.
		int padding = padded.length == 0 ? 0 : padded[padded.length - 1];
		if (padding < 1 || padding > BLOCK_LENGTH || padding > padded.length) {
			return padded;
		}
		return Arrays.copyOf(padded, padded.length - padding);
	}

	/**
	 * Makes the SMID that precedes encrypted data: three decimal digits giving the byte length of the
	 * rest, then the rest in hex, the KSN followed by the 8-byte IV.
	 *
	 * @return the SMID, or "" when it can't be made
	 */
	public static String generateSMIDForEncryption(byte[] ksn, byte[] iv) {
		if (ksn == null || iv == null || iv.length != BLOCK_LENGTH) {
			return "";
		}
		byte[] rest = concat(ksn, iv);
		// Locale.ROOT keeps the digits ASCII. A 10-byte KSN and an 8-byte IV give 018 and 36 hex
		// digits. The hex must be turned back into bytes before parseSMID can read it.
		return String.format(Locale.ROOT, "%03d", rest.length) + toHex(rest);
	}

	/**
	 * Reads the SMID at the front of framed data: its three length digits as ASCII, then its raw bytes.
	 *
	 * @return the SMID's IV and KSN, or null when the data does not start with one
	 */
	public static SMID parseSMID(byte[] framed) {
		if (framed == null || framed.length < SMID_LENGTH_DIGITS) {
			return null;
		}
		int length = 0;
		for (int i = 0; i < SMID_LENGTH_DIGITS; i++) {
			if (framed[i] < '0' || framed[i] > '9') {
				return null;
			}
			length = length * 10 + framed[i] - '0';
		}
		// The body must be longer than the IV and must fit: 008 plus an IV fails the first test,
		// and 018 with only 17 bytes after it fails the second.
		if (length <= BLOCK_LENGTH || length > framed.length - SMID_LENGTH_DIGITS) {
			return null;
		}
		int end = SMID_LENGTH_DIGITS + length;
		// With 018, end is 21: the IV is bytes 13 to 20 and the KSN is bytes 3 to 12. Bytes after
		// end are left to the caller.
		return new SMID(Arrays.copyOfRange(framed, end - BLOCK_LENGTH, end), Arrays.copyOfRange(framed, SMID_LENGTH_DIGITS, end - BLOCK_LENGTH));
	}
}
