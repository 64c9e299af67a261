/*
 * Fixtures shared by the three test classes, plus tdes, a separate JCE TDES used to rebuild
 * expected cipher text.
 */
package com.braberix.utils.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// ANSI X9.24 test data
val BDK = CryptoUtils.toByteArray("0123456789ABCDEFFEDCBA9876543210")
val KSN = CryptoUtils.toByteArray("FFFF9876543210E00000")
val IPEK = CryptoUtils.toByteArray("6AC292FAA1315B4D858AB3A3D7D5933A")
const val BDK_KVC = "08D7B4"

const val PAN = "4111111111111111"
const val PIN = "1234"
// ISO 9564 format 0: 041234FFFFFFFFFF xor 0000111111111111
const val PIN_BLOCK = "041225EEEEEEEEEE"

/** TDES under a double length key: ECB, or CBC from iv. */
fun tdes(mode: Int, key: ByteArray, data: ByteArray, iv: ByteArray? = null): ByteArray {
    // NoPadding needs whole 8-byte blocks, so callers first pad with composePaddedClearText.
    val cipher = Cipher.getInstance(if (iv == null) "DESede/ECB/NoPadding" else "DESede/CBC/NoPadding")
    // JCE DESede takes a 24-byte key, so the double-length key becomes K1 K2 K1 by repeating its
    // first half.
    val secret = SecretKeySpec(key + key.copyOf(8), "DESede")
    if (iv == null) cipher.init(mode, secret) else cipher.init(mode, secret, IvParameterSpec(iv))
    return cipher.doFinal(data)
}
