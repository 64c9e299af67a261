/*
 * Checks CryptoPax under Robolectric against KnownValues: software KVC, KSN and IPEK, loading a
 * key from the serial, the frame layout, the PIN block, and how PED errors become exceptions.
 * Expected cipher text is rebuilt with tdes under the IPEK itself, which matches because the PED,
 * as in InternalPed, encrypts under the written key unchanged. Each test that encrypts or takes a
 * PIN writes its key first, so it does not depend on test order.
 */
package com.braberix.utils.crypto

import android.content.Context
import com.pax.dal.IDAL
import com.pax.dal.IPed
import com.pax.dal.exceptions.EPedDevException
import com.pax.dal.exceptions.PedDevException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import standin.Terminal
import javax.crypto.Cipher
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CryptoPaxTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val pax = CryptoPax(context)

    @Test
    fun opensThePedFromAContextOrADal() {
        pax.writeIPEK(IPEK, KSN)
        // The DAL gives no PED here, yet once setContext supplies one the key written just above
        // reads as ready.
        assertTrue(CryptoPax(IDAL { null }).apply { setContext(context) }.keyIsReady())
        assertThrows(CryptoInitializationException::class.java) { CryptoPax(null as Context?) }
    }

    @Test
    fun computesKvcInSoftware() {
        assertEquals(BDK_KVC, pax.computeKVC(BDK))
    }

    @Test
    fun computesInitialKsnFromSerial() {
        assertEquals("00000F4CC50000200000", CryptoUtils.toHex(pax.computeInitialKsn(1)))
        // The String overload hashes the serial as given, letters included, unlike CryptoTelpo.
        assertArrayEquals(pax.computeInitialKsn(CryptoUtils.kSNHash("PX12.3456")), pax.computeInitialKsn("PX12.3456"))
    }

    @Test
    fun computesIpekInSoftware() {
        assertArrayEquals(IPEK, pax.computeIPEK(KSN, BDK))
    }

    @Test
    fun injectsIpekDerivedFromSerialAndWritesIpek() {
        ShadowBuild.setSerial("PX12.3456")
        val ksn = pax.computeInitialKsn("PX12.3456")!!
        assertEquals(pax.computeKVC(pax.computeIPEK(ksn, BDK)), pax.injectIPEK(BDK))
        // Bytes 3 to 12 of the frame are its KSN, the initial KSN with its last byte set to 1.
        assertArrayEquals(ksn.copyOf(9) + 1, pax.calcDUKPTDesEncrypt(ByteArray(8))!!.copyOfRange(3, 13))
        assertEquals(pax.computeKVC(IPEK), pax.writeIPEK(IPEK, KSN))
        assertTrue(pax.keyIsReady())
    }

    @Test
    fun encryptsDataAsSmidThenTdesCbc() {
        pax.writeIPEK(IPEK, KSN)
        val padded = CryptoUtils.composePaddedClearText("4111111111111111=2512".toByteArray())
        // 018 counts the 18 SMID bytes. It is followed by the KSN ending 00001 where 00000 was
        // written, an IV of eight zero bytes, and then TDES-CBC of the padded text.
        val expected = "018".toByteArray() + CryptoUtils.toByteArray("FFFF9876543210E00001") + ByteArray(8) +
                tdes(Cipher.ENCRYPT_MODE, IPEK, padded, ByteArray(8))
        assertArrayEquals(expected, pax.calcDUKPTDesEncrypt("4111111111111111=2512".toByteArray()))
    }

    @Test
    fun decryptsWhatItEncrypted() {
        pax.writeIPEK(IPEK, KSN)
        val text = "Track 2 data that spans more than one block".toByteArray()
        assertArrayEquals(text, pax.calcDUKPTDesDecrypt(pax.calcDUKPTDesEncrypt(text)))
    }

    @Test
    fun getsPinBlockEncryptedUnderIpek() {
        pax.writeIPEK(IPEK, KSN)
        Terminal.keyIn(PIN)
        assertEquals(PIN_BLOCK, CryptoUtils.toHex(tdes(Cipher.DECRYPT_MODE, IPEK, pax.getDUKPTPinPax(PAN, "PIN", "4,5,6", 30)!!)))
    }

    @Test
    fun mapsPedPinErrorsToExceptions() {
        pax.writeIPEK(IPEK, KSN)
        // Each queued entry maps to one exception: C to cancel, null to timeout, F to bypass,
        // empty to no PIN, and 12 to a general error, since its two digits are outside 4,5,6.
        val answers = mapOf(
            "C" to UserCancelException::class.java, null to UserTimeoutException::class.java,
            "F" to PinByPassByFunkeyException::class.java, "" to NoPinInputException::class.java,
            "12" to GeneralException::class.java)
        for ((keys, exception) in answers) {
            Terminal.keyIn(keys)
            assertThrows(exception) { pax.getDUKPTPinPax(PAN, "PIN", "4,5,6", 30) }
        }
        // This PED throws PED_ERR_NO_KEY on every call. The test expects PIN entry then to give an
        // empty array, not an exception, and keyIsReady to give false.
        val noKey = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPed::class.java)) { _, _, _ ->
            throw PedDevException(EPedDevException.PED_ERR_NO_KEY)
        } as IPed
        val empty = CryptoPax(IDAL { noKey })
        assertArrayEquals(ByteArray(0), empty.getDUKPTPinPax(PAN, "PIN", "4,5,6", 30))
        assertFalse(empty.keyIsReady())
    }
}
