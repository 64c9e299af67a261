/*
 * Calls each job on CryptoPax and CryptoTelpo in the same order and prints both results on one
 * line, then ends with deliberate misuse. The order matters: encryption, decryption and PIN entry
 * use the keys that writeIPEK loads in step 6. Each PIN entry takes what Terminal.keyIn queued
 * just before it. The serial set on ShadowBuild is what injectIPEK reads as the device serial.
 */
package com.braberix.utils.crypto.example

import android.content.Context
import com.braberix.utils.crypto.CryptoPax
import com.braberix.utils.crypto.CryptoTelpo
import com.braberix.utils.crypto.CryptoUtils
import com.braberix.utils.crypto.PinParameters
import com.braberix.utils.crypto.PinResult
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import standin.Terminal

/**
 * Plays a payment app's part: runs every job of the library on the stand-in terminals, with the
 * inputs given as -Dbdk, -Dserial, -Dtext, -Dpan and -Dpin.
 */
@RunWith(RobolectricTestRunner::class)
class CryptoExample {
    private val bdk = CryptoUtils.toByteArray(System.getProperty("bdk", "0123456789ABCDEFFEDCBA9876543210"))
    private val serial = System.getProperty("serial", "PX12.3456")
    private val text = System.getProperty("text", "4111111111111111=25121010000012345678")
    private val pan = System.getProperty("pan", "4111111111111111")
    private val pin = System.getProperty("pin", "1234")

    @Test
    fun runJobs() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        ShadowBuild.setSerial(serial)
        println("bdk=${CryptoUtils.toHex(bdk)} serial=$serial text=$text pan=$pan pin=$pin")

        val telpo = CryptoTelpo(context)
        val pax = CryptoPax(context)
        println("1. Opened CryptoTelpo and CryptoPax")

        show("2. KVC of the BDK: Pax", pax.computeKVC(bdk), "Telpo", telpo.computeKVC(bdk))

        val paxKsn = pax.computeInitialKsn(serial)
        val telpoKsn = telpo.computeInitialKsn(serial)
        show("3. Initial KSN of the serial: Pax", paxKsn, "Telpo", telpoKsn)
        val hash = CryptoUtils.kSNHash(serial)
        // Pax hashes the serial as given, so its value repeats step 3. Telpo strips letters before
        // hashing, so its value here differs when the serial has letters; index 1 is what its
        // one-argument overload uses.
        show("   of its hash $hash: Pax", pax.computeInitialKsn(hash), "Telpo with BDK index 1", telpo.computeInitialKsn(hash, 1))

        val paxIpek = pax.computeIPEK(paxKsn, bdk)
        val telpoIpek = telpo.computeIPEK(telpoKsn, bdk)
        show("4. IPEK in software: Pax", paxIpek, "Telpo", telpoIpek)

        show("5. Telpo injectBDK", telpo.injectBDK(bdk), "IPEK in the pinpad", telpo.computeIPEK(telpoKsn))

        // Pax's injectIPEK takes the BDK and derives the IPEK from the serial's KSN, while Telpo's
        // takes the IPEK itself; the tests expect each to return the loaded key's KVC.
        show("6. injectIPEK: Pax", pax.injectIPEK(bdk), "Telpo", telpo.injectIPEK(telpoIpek))
        show("   writeIPEK: Pax", pax.writeIPEK(paxIpek, paxKsn), "Telpo", telpo.writeIPEK(telpoIpek, telpoKsn))
        show("   keyIsReady: Pax", pax.keyIsReady(), "Telpo", telpo.keyIsReady())

        // Each frame is three ASCII length digits, the SMID's KSN and IV as bytes, then the cipher
        // text. In the tests Pax's KSN there has its last byte set to 1, while Telpo's is the KSN
        // as written.
        val paxFramed = pax.calcDUKPTDesEncrypt(text.toByteArray())!!
        val telpoFramed = telpo.calcDUKPTDesEncrypt(text.toByteArray())!!
        show("7. Encrypted: Pax", paxFramed, "Telpo", telpoFramed)

        val paxClear = String(pax.calcDUKPTDesDecrypt(paxFramed)!!)
        val telpoClear = String(telpo.calcDUKPTDesDecrypt(telpoFramed)!!)
        show("8. Decrypted: Pax", paxClear, "Telpo", telpoClear)
        println("   both equal the text: ${paxClear == text && telpoClear == text}")

        Terminal.keyIn(pin)
        show("9. Pax PIN block", pax.getDUKPTPinPax(pan, "PIN", "4,5,6,7,8,9,10,11,12", 30))

        for (kind in listOf("offline", "online", "plain")) {
            Terminal.keyIn(pin)
            // Per CryptoTelpoTest, offline and plain return the clear ISO 9564 format 0 block, and
            // online returns it encrypted under the IPEK.
            val result = telpo.getPin(when (kind) {
                "offline" -> PinParameters.OfflinePinTelpo("PIN", 30, 12, 4, "1.00", pan, context)
                "online" -> PinParameters.OnlinePinTelpo("PIN", 30, 12, 4, "1.00", pan, context)
                else -> PinParameters.NoEncryptioTelpo("PIN", 30, 12, 4, "1.00", pan, context)
            })
            show("10. Telpo $kind PIN", result)
        }

        println("Mistakes:")
        show("   a BDK of the wrong length, Pax injectIPEK", pax.injectIPEK(bdk.copyOf(8)), "Telpo computeIPEK", telpo.computeIPEK(telpoKsn, bdk.copyOf(8)))
        // Twelve bytes leave nine after the digits 018, fewer than the 18 they announce, so
        // parseSMID finds no SMID.
        show("   a cut SMID, Pax decrypts", pax.calcDUKPTDesDecrypt(paxFramed.copyOf(12)), "Telpo decrypts", telpo.calcDUKPTDesDecrypt(telpoFramed.copyOf(12)))
        Terminal.keyIn("C")
        // C makes the entry report a cancel, which Pax throws as UserCancelException; runCatching
        // prints it instead of ending the run.
        show("   a cancelled PIN entry, Pax", runCatching { pax.getDUKPTPinPax(pan, "PIN", "4,5,6", 30) }.exceptionOrNull())
        Terminal.keyIn("C")
        show("   Telpo", telpo.getPin(PinParameters.OnlinePinTelpo("PIN", 30, 12, 4, "1.00", pan, context)))
    }

    /**
     * Arguments alternate label and value. An odd count would leave a one-item chunk whose
     * destructuring fails.
     */
    private fun show(vararg labelsAndValues: Any?) {
        // PinSuccess has no toString of its own, hence the hex; strings are quoted so empty ones
        // stay visible, and null reaches else as null.
        println(labelsAndValues.toList().chunked(2).joinToString(", ") { (label, value) ->
            "$label: " + when (value) {
                is ByteArray -> "[" + CryptoUtils.toHex(value) + "]"
                is PinResult.PinSuccess -> "PinSuccess [" + CryptoUtils.toHex(value.pin) + "]"
                is PinResult.PinFailed -> "PinFailed(" + value.error + ")"
                is String -> "\"" + value + "\""
                else -> value.toString()
            }
        })
    }
}
