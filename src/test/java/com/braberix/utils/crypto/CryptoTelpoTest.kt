/*
 * Checks CryptoTelpo under Robolectric against KnownValues and shows where it differs from
 * CryptoPax. Telpo computes the KVC through the pinpad and can hold the BDK to derive IPEKs there.
 * It strips letters from the serial and puts the KSN in the frame unchanged. It answers PIN entry
 * with a PinResult instead of exceptions.
 */
package com.braberix.utils.crypto

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import standin.Terminal
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class CryptoTelpoTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val telpo = CryptoTelpo(context)

    @Test
    fun computesKvcThroughThePinpad() {
        assertEquals(BDK_KVC, telpo.computeKVC(BDK))
    }

    @Test
    fun computesInitialKsnFromSerial() {
        // The one-argument form uses BDK index 1, and its layout differs from Pax's
        // computeInitialKsn(1).
        assertEquals("00000000010000200000", CryptoUtils.toHex(telpo.computeInitialKsn(1, 1)))
        assertArrayEquals(telpo.computeInitialKsn(1, 1), telpo.computeInitialKsn(1))
        assertArrayEquals(telpo.computeInitialKsn(CryptoUtils.kSNHash("12.3456")), telpo.computeInitialKsn("TP12.3456"))
    }

    @Test
    fun computesIpekInSoftware() {
        assertArrayEquals(IPEK, telpo.computeIPEK(KSN, BDK))
    }

    @Test
    fun injectsBdkAndDerivesIpekInThePinpad() {
        assertEquals(BDK_KVC, telpo.injectBDK(BDK))
        // After injectBDK, the one-argument computeIPEK gives the X9.24 IPEK from the BDK held in
        // the pinpad.
        assertArrayEquals(IPEK, telpo.computeIPEK(KSN))
    }

    @Test
    fun injectsIpekWithSerialKsnAndWritesIpek() {
        ShadowBuild.setSerial("TP12.3456")
        val kvc = telpo.computeKVC(IPEK)
        assertEquals(kvc, telpo.injectIPEK(IPEK))
        val framed = telpo.calcDUKPTDesEncrypt(ByteArray(8))!!
        // The frame holds the KSN made from the letter-free serial's hash with its counter
        // unchanged, whereas Pax's frame shows counter 1.
        assertArrayEquals(telpo.computeInitialKsn(CryptoUtils.kSNHash("TP12.3456")), framed.copyOfRange(3, 13))
        // The KVC depends only on the key, so writing the same IPEK under another KSN returns the
        // same value.
        assertEquals(kvc, telpo.writeIPEK(IPEK, KSN))
        assertTrue(telpo.keyIsReady())
    }

    @Test
    fun encryptsDataAsSmidThenTdesCbc() {
        telpo.writeIPEK(IPEK, KSN)
        val padded = CryptoUtils.composePaddedClearText("4111111111111111=2512".toByteArray())
        val expected = "018".toByteArray() + KSN + ByteArray(8) + tdes(Cipher.ENCRYPT_MODE, IPEK, padded, ByteArray(8))
        assertArrayEquals(expected, telpo.calcDUKPTDesEncrypt("4111111111111111=2512".toByteArray()))
    }

    @Test
    fun decryptsWhatItEncrypted() {
        telpo.writeIPEK(IPEK, KSN)
        val text = "Track 2 data that spans more than one block".toByteArray()
        assertArrayEquals(text, telpo.calcDUKPTDesDecrypt(telpo.calcDUKPTDesEncrypt(text)))
    }

    @Test
    fun getsPinOfflineOnlineAndPlain() = runBlocking {
        telpo.writeIPEK(IPEK, KSN)
        assertTrue(telpo.keyIsReady())
        Terminal.keyIn(PIN)
        val offline = telpo.getPin(PinParameters.OfflinePinTelpo("PIN", 30, 6, 4, "1.00", PAN, context))
        // Offline and plain return the clear format 0 block, and online returns it encrypted under
        // the IPEK.
        assertEquals(PIN_BLOCK, CryptoUtils.toHex((offline as PinResult.PinSuccess).pin))
        Terminal.keyIn(PIN)
        val online = telpo.getPin(PinParameters.OnlinePinTelpo("PIN", 30, 6, 4, "1.00", PAN, context))
        assertEquals(PIN_BLOCK, CryptoUtils.toHex(tdes(Cipher.DECRYPT_MODE, IPEK, (online as PinResult.PinSuccess).pin)))
        Terminal.keyIn(PIN)
        val plain = telpo.getPin(PinParameters.NoEncryptioTelpo("PIN", 30, 6, 4, "1.00", PAN, context))
        assertEquals(PIN_BLOCK, CryptoUtils.toHex((plain as PinResult.PinSuccess).pin))
        Terminal.keyIn("C")
        val cancelled = telpo.getPin(PinParameters.OnlinePinTelpo("PIN", 30, 6, 4, "1.00", PAN, context))
        assertNotEquals(0, (cancelled as PinResult.PinFailed).error)
        // No keys are queued for this call; Pax parameters are expected to give PinFailed with
        // code 0.
        val pax = telpo.getPin(PinParameters.OfflinePinPax("PIN", 30, 6, 4, "1.00", PAN))
        assertEquals(0, (pax as PinResult.PinFailed).error)
    }
}
