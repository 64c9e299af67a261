/*
 * Pins down the byte-level rules the providers build on: CryptoBitSet bit order and length,
 * padding, SMID framing, the key and KSN lengths computeIPEK accepts, and refusal of data that is
 * not whole 8-byte blocks.
 */
package com.braberix.utils.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.InvalidParameterException

@RunWith(RobolectricTestRunner::class)
class CryptoRulesTest {

    @Test
    fun bitSetGetLengthAndEquals() {
        val bits = CryptoUtils.toBitSet(byteArrayOf(0x80.toByte(), 0x01))
        // Bits run from the most significant bit of byte 0. 80 sets bit 0, and 01 in byte 1 sets
        // bit 15.
        assertTrue(bits[0] && bits[15] && !bits[7])
        assertEquals(16, bits.length())
        val tail = bits.get(8, 24)
        // The slice is 16 bits long even though its last set bit is 7 and the range runs past the
        // end; java.util.BitSet would give 8.
        assertEquals(16, tail.length())
        assertArrayEquals(byteArrayOf(0x01, 0), CryptoUtils.toByteArray(tail))
        assertEquals(CryptoUtils.toBitSet(byteArrayOf(0x01, 0)), tail)
        // Equality also compares length, so a single 01 byte differs from 01 00.
        assertNotEquals(CryptoUtils.toBitSet(byteArrayOf(0x01)), tail)
    }

    @Test
    fun paddingRemovesExactlyWhatItAdded() {
        assertEquals("4142430505050505", CryptoUtils.toHex(CryptoUtils.composePaddedClearText("ABC".toByteArray())))
        val block = "ABCDEFGH".toByteArray()
        assertEquals(16, CryptoUtils.composePaddedClearText(block).size)
        assertArrayEquals(block, CryptoUtils.getClearText(CryptoUtils.composePaddedClearText(block)))
        // Empty input gains a whole block of eight 08 bytes and then loses it again.
        assertArrayEquals(ByteArray(0), CryptoUtils.getClearText(CryptoUtils.composePaddedClearText(ByteArray(0))))
    }

    @Test
    fun smidRoundTripsAndRejectsMalformedFrames() {
        val iv = CryptoUtils.toByteArray("0102030405060708")
        val smid = CryptoUtils.generateSMIDForEncryption(KSN, iv)
        assertEquals("018FFFF9876543210E000000102030405060708", smid)
        // The hex part is turned back into bytes, and eight zero bytes serve as cipher text.
        val framed = smid.substring(0, 3).toByteArray() + CryptoUtils.toByteArray(smid.substring(3)) + ByteArray(8)
        val parsed = CryptoUtils.parseSMID(framed)
        assertArrayEquals(KSN, parsed.ksn)
        assertArrayEquals(iv, parsed.iv)
        // Each case is rejected in turn: 2 bytes are too short for the digits; 20 bytes leave 17
        // for a body of 18; 0x8 is not digits; 008 gives a body no longer than the IV.
        for (malformed in listOf(framed.copyOf(2), framed.copyOf(20), "0x8".toByteArray() + framed, "008".toByteArray() + iv)) {
            assertNull(CryptoUtils.parseSMID(malformed))
        }
    }

    @Test
    fun ipekNeedsDoubleOrTripleBdkAndAKsn() {
        val providers = listOf(CryptoPax(RuntimeEnvironment.getApplication()), CryptoTelpo(RuntimeEnvironment.getApplication()))
        for (provider in providers) {
            assertArrayEquals(ByteArray(0), provider.computeIPEK(KSN, BDK.copyOf(8)))
            assertArrayEquals(ByteArray(0), provider.computeIPEK(ByteArray(0), BDK))
            // An 8-byte BDK or an empty KSN gives an empty array, while a 24-byte BDK is accepted
            // and still gives a 16-byte IPEK.
            assertEquals(16, provider.computeIPEK(KSN, BDK + BDK.copyOf(8))!!.size)
        }
        assertThrows(InvalidParameterException::class.java) { CryptoPax.encryptTripleDesECB(BDK.copyOf(10), KSN.copyOf(8), false) }
    }

    @Test
    fun blockCiphersRefuseLengthsThatAreNotWholeBlocks() {
        val telpo = CryptoTelpo(RuntimeEnvironment.getApplication())
        // The test expects -28 from both tPPinpadDesECB overloads.
        assertEquals(-28, telpo.tPPinpadDesECB(BDK, ByteArray(12), ByteArray(12), 1))
        assertEquals(-28, telpo.tPPinpadDesECB(0, ByteArray(8), ByteArray(16), 1))
        telpo.writeIPEK(IPEK, KSN)
        telpo.startTransaction()
        // With a key written and a transaction open, 12 bytes give an empty result and 16 bytes
        // give 16.
        assertEquals(0, telpo.calcDUKPTDes(ByteArray(12), ByteArray(8), 1).size())
        assertEquals(16, telpo.calcDUKPTDes(ByteArray(16), ByteArray(8), 1).size())
        telpo.endOfTransaction()
    }
}
