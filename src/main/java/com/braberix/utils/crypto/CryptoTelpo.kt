/*
 * Drives the Telpo EMV and pinpad services to store a base key and a DUKPT IPEK in numbered pinpad
 * key slots, derive initial KSNs and IPEKs, run DUKPT DES in CBC mode, and collect PIN blocks. The
 * constructor opens the services, and the methods then share the slot numbers held in the instance
 * fields. Device work that needs a DUKPT session is wrapped in startTransaction and
 * endOfTransaction, and endOfTransaction closes and reopens the pinpad. calcDUKPTDesEncrypt puts
 * an SMID header in front of the ciphertext, and calcDUKPTDesDecrypt reads that header back to
 * choose the KSN and IV.
 */
package com.braberix.utils.crypto

import android.content.Context
import android.util.Log
import com.braberix.api.shared.Logger
import com.telpo.emv.EmvService
import com.telpo.pinpad.PinParam
import com.telpo.pinpad.PinTextInfo
import com.telpo.pinpad.PinpadService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays
import kotlin.experimental.xor

class CryptoTelpo @Throws(CryptoInitializationException::class) constructor(private val context: Context) : CryptoProvider {

    @JvmField
    var UNEXPECTED_ERROR = "Unexpected Error = "
    @JvmField
    val BDK_MAC_HSM_POSITION = 1
    @JvmField
    val IPEK_POSITION = 2
    @JvmField
    val BDK_INDEX_HSM = 1
    @JvmField
    val BLOCK_LENGTH = 8
    @JvmField
    val SIX_ZEROS = "000000"
    @JvmField
    val SIX_ZERO_BYTES = CryptoUtils.toByteArray(SIX_ZEROS)
    @JvmField
    var BDK_HSM_POSITION = 0
    @JvmField
    val USB_MODE_ENABLED = -1989
    @JvmField
    val USB_MODE_ENABLED_TEXT = "The USB Mode is enabled. Please, disabled this mode"
    /**
     * A PIN block whose hex contains this text makes getPin prompt again.
     */
    val EMPTY_PIN_BLOCK = "0000000000000000"

    /**
     * Opens the services in a fixed order and stops at the first failure. EmvService.Open must
     * return 1, while deviceOpen and PinpadService.Open must return 0. Each failure throws
     * CryptoInitializationException with the returned code.
     */
    init {
        var ret = EmvService.Open(context)
        when {
            ret != 1 -> {
                Logger.info("EmvService.Open -> Failed")
                throw CryptoInitializationException(UNEXPECTED_ERROR + ret)
            }
            else -> {
                ret = EmvService.deviceOpen()
                when {
                    ret != 0 -> {
                        Logger.info("EmvService.deviceOpen -> Failed")
                        throw CryptoInitializationException(UNEXPECTED_ERROR + ret)
                    }
                    else -> {
                        ret = PinpadService.Open(context)

                        if (ret != 0) {
                            // This one pinpad code gets its own readable message; any other
                            // non-zero code gets the generic message.
                            if (ret == USB_MODE_ENABLED) {
                                throw CryptoInitializationException(USB_MODE_ENABLED_TEXT)
                            }
                            throw CryptoInitializationException(UNEXPECTED_ERROR + ret)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing. endOfTransaction keeps reopening the pinpad with the constructor's context.
     */
    override fun setContext(context: Context?) {

    }

    /**
     * Encrypts SIX_ZERO_BYTES under the given key with TP_Des and returns the hex of the output.
     * On a non-zero result it returns "", not null. The output buffer is wiped either way.
     */
    override fun computeKVC(key :ByteArray?):String?{
        val output = ByteArray(SIX_ZERO_BYTES.size)
        val ret: Int = PinpadService.TP_Des(SIX_ZERO_BYTES, output, key, 1)
        return if (ret == 0) {
            val kvc = CryptoUtils.toHex(output)
            CryptoUtils.obliviate(output)
            kvc
        } else {
            CryptoUtils.obliviate(output)
            ""
        }
    }

    /**
     * Same as computeKVC(key), but it uses the key stored at BDK_HSM_POSITION and returns null on
     * failure. injectBDK returns this value.
     */
    fun computeKVC():String?{
        val output = ByteArray(SIX_ZERO_BYTES.size)
        val ret: Int = PinpadService.TP_DesByKeyIndex(BDK_HSM_POSITION, SIX_ZERO_BYTES, output, 1)
        return if (ret == 0) {
            val kvc = CryptoUtils.toHex(output)
            CryptoUtils.obliviate(output)
            kvc
        } else {
            CryptoUtils.obliviate(output)
            null
        }
    }

    override fun computeInitialKsn(serial: Int): ByteArray? {
        return computeInitialKsn(serial, BDK_INDEX_HSM)
    }

    /**
     * Packs the serial and key index into a 10-byte KSN. Each shift keeps only its low 8 bits
     * after toByte. For example, serial 1 with bdkIndex 1 gives 00 00 00 00 01 00 00 20 00 00,
     * because serial shl 5 puts bit 0 at bit 5 of byte 7. Bits 27 to 31 of the serial end up in
     * byte 0, and the rest of byte 0 comes from the sign extension of shr.
     */
    override fun computeInitialKsn(serial: Int, bdkIndex: Int): ByteArray? {

        val ksn = ByteArray(10)

        ksn[0] = (serial shr 27).toByte()
        ksn[1] = (serial shr 19).toByte()
        ksn[2] = (bdkIndex shr 16).toByte()
        ksn[3] = (bdkIndex shr 8).toByte()
        ksn[4] = (bdkIndex).toByte()
        ksn[5] = (serial shr 11).toByte()
        ksn[6] = (serial shr 3).toByte()
        ksn[7] = (serial shl 5).toByte()
        // The last two bytes and the low 5 bits of byte 7 start at zero.
        ksn[8] = 0
        ksn[9] = 0

        return ksn
    }

    /**
     * Null or empty input gives an empty array. Otherwise letters are removed, the rest is hashed
     * to an Int, and the result goes through the one-argument overload, which uses BDK_INDEX_HSM.
     */
    override fun computeInitialKsn(serial: String?): ByteArray? {
        if (serial == null) {
            return ByteArray(0)
        }

        if (serial.isEmpty()) {
            return ByteArray(0)
        }

        val serialValueChecked = CryptoUtils.getSerialNumberWithouthLetters(serial)
        val ksnHashed: Int = CryptoUtils.kSNHash(serialValueChecked)

        return computeInitialKsn(ksnHashed)
    }

    /**
     * Builds the 16-byte IPEK on the device from the key in slot BDK_HSM_POSITION, which gives the
     * left 8 bytes, and the masked key in slot BDK_MAC_HSM_POSITION, which gives the right 8
     * bytes. These are the two slots that injectBDK fills.
     */
    override fun computeIPEK(keySerialNumber: ByteArray?): ByteArray? {

        val ksn = CryptoUtils.toBitSet(keySerialNumber)

        val ipek = Array(2) {
            ByteArray(8)
        }

        try {
            val data = ksn.get(0, ksn.length())
            // Clears bits 59 through 79 in the numbering of CryptoUtils.toBitSet, and only the
            // first 64 bits are encrypted.
            data.clear(59, 80)

            // A device error returns an empty array before data and ksn are wiped.
            var ret: Int = tPPinpadDesECB(BDK_HSM_POSITION, CryptoUtils.toByteArray(data.get(0, 64)), ipek[0], 1)

            if (ret != 0) {
                Logger.info("computeIPEK -> Error calculating the first part of the IPEK")
                return ByteArray(0)
            }

            ret = tPPinpadDesECB(BDK_MAC_HSM_POSITION, CryptoUtils.toByteArray(data.get(0, 64)), ipek[1], 1)

            if (ret != 0) {
                Logger.info("computeIPEK -> Error calculating the second part of the IPEK")
                return ByteArray(0)
            }

            CryptoUtils.obliviate(data)
        } catch (e: Exception) {
            Logger.error(e)
        }

        CryptoUtils.obliviate(ksn)

        return CryptoUtils.concat(ipek[0], ipek[1])
    }

    /**
     * Software form of computeIPEK. A null KSN or BDK throws, and an empty KSN or a BDK of any
     * length other than 16 or 24 bytes returns an empty array. Each half is a triple-DES ECB
     * encryption of the same 64 masked KSN bits, first under the BDK and then under the BDK xored
     * with the mask.
     */
    override fun computeIPEK(keySerialNumber: ByteArray?, bdk: ByteArray?): ByteArray? {

        if (keySerialNumber == null) {
            throw NullPointerException()
        }

        if (keySerialNumber.isEmpty()) {
            return ByteArray(0)
        }

        if (bdk == null) {
            throw NullPointerException()
        }

        if (bdk.size != 16 && bdk.size != 24) {
            return ByteArray(0)
        }

        val key = CryptoUtils.toBitSet(bdk)
        val ksn = CryptoUtils.toBitSet(keySerialNumber)

        val ipek = Array(2) {
            ByteArray(8)
        }

        // BitSet.length ends at the highest set bit, so keyRegister and data drop any trailing
        // zero bits. CryptoUtils.toByteArray then works from these shorter sets.
        val keyRegister = key.get(0, key.length())
        val data = ksn.get(0, ksn.length())

        data.clear(59, 80)

        ipek[0] = CryptoPax.encryptTripleDesECB(CryptoUtils.toByteArray(keyRegister), CryptoUtils.toByteArray(data.get(0, 64)), false)

        if (ipek[0].isEmpty()) {
            return ByteArray(0)
        }

        // The mask matches the BDK length: 24 bytes for a three-part key and 16 bytes for a
        // two-part key.
        val mask: ByteArray = if (bdk.size == 24) {
            CryptoUtils.toByteArray("C0C0C0C000000000C0C0C0C000000000C0C0C0C000000000")
        } else {
            CryptoUtils.toByteArray("C0C0C0C000000000C0C0C0C000000000")
        }

        keyRegister.xor(CryptoUtils.toBitSet(mask))


        ipek[1] = CryptoPax.encryptTripleDesECB(CryptoUtils.toByteArray(keyRegister), CryptoUtils.toByteArray(data.get(0, 64)), false)

        if (ipek[1].isEmpty()) {
            return ByteArray(0)
        }

        CryptoUtils.obliviate(keyRegister)
        CryptoUtils.obliviate(data)
        CryptoUtils.obliviate(key)
        CryptoUtils.obliviate(ksn)

        return CryptoUtils.concat(ipek[0], ipek[1])
    }

    /**
     * ECB over the key in a pinpad slot. Each 8-byte block is sent to TP_DesByKeyIndex on its own.
     * For example, 16 bytes take two device calls. Empty input skips the loop and returns 0.
     */
    fun tPPinpadDesECB(keyIndex: Int, inData: ByteArray, outData: ByteArray, mode: Int): Int {
        var ret: Int
        val in8 = ByteArray(8)
        val out8 = ByteArray(8)

        // A length that is not a multiple of 8, or input and output of different sizes, gives -28
        // without calling the device.
        if (inData.size % 8 != 0 || inData.size != outData.size) ret = -28
        else {
            var i = 0
            val len = inData.size
            while (i < len) {
                System.arraycopy(inData, i, in8, 0, 8)

                ret = PinpadService.TP_DesByKeyIndex(keyIndex, in8, out8, mode)

                // The first device error is returned at once, and outData keeps only the blocks
                // done before it.
                if (ret != 0) return ret
                System.arraycopy(out8, 0, outData, i, 8)
                i += 8
            }
            ret = 0
        }

        return ret
    }

    /**
     * Same block loop as the slot-index overload, but each block is encrypted under the given key
     * bytes through TP_Des.
     */
    fun tPPinpadDesECB(bdk: ByteArray?, indata: ByteArray, outData: ByteArray, mode: Int): Int {
        var ret: Int
        val in8 = ByteArray(8)
        val out8 = ByteArray(8)

        if (indata.size % 8 != 0 || indata.size != outData.size) ret = -28
        else {
            var i = 0
            val len = indata.size
            while (i < len) {
                System.arraycopy(indata, i, in8, 0, 8)
                ret = PinpadService.TP_Des(in8, out8, bdk, mode)
                if (ret != 0) return ret
                System.arraycopy(out8, 0, outData, i, 8)
                i += 8
            }
            ret = 0
        }
        return ret
    }

    /**
     * Writes the masked BDK to slot BDK_MAC_HSM_POSITION and the raw BDK to slot BDK_HSM_POSITION,
     * both under master key index 0.
     */
    override fun injectBDK(bdk: ByteArray?): String? {

        val mk_index = 0
        val mask = CryptoUtils.toByteArray("C0C0C0C000000000C0C0C0C000000000C0C0C0C000000000")

        if (bdk == null) {
            throw NullPointerException()
        }

        // The mask is 24 bytes and the loop runs over bdk.size, so a two-part BDK takes its first
        // 16 bytes and a three-part BDK all 24, as in computeIPEK.
        val bdkMac = ByteArray(bdk.size)

        var i = 0
        val length: Int = bdk.size
        while (i < length) {
            bdkMac[i] = (mask[i].toInt() xor bdk[i].toInt()).toByte()
            ++i
        }

        // Both writes are tried even if the first one fails, so one slot may be updated while the
        // other is not.
        val resultBdkMac = PinpadService.TP_WriteDesKey(BDK_MAC_HSM_POSITION, bdkMac, 0, mk_index)
        val resultBdk = PinpadService.TP_WriteDesKey(BDK_HSM_POSITION, bdk, 0, mk_index)

        // Returns null if either write failed. Otherwise it returns the KVC of the raw BDK as read
        // back from its slot.
        return when {
            resultBdk != 0 -> {
                null
            }
            resultBdkMac != 0 -> {
                null
            }
            else -> {
                computeKVC()
            }
        }
    }

    /**
     * Derives the KSN from the device serial number, writes the IPEK with that KSN inside a DUKPT
     * session started on index 0, and then returns the KVC from slot IPEK_POSITION. A null serial
     * or any failing step returns "".
     */
    override fun injectIPEK(ipek: ByteArray?): String? {

        val serialNumber = CryptoUtils.getSerialNumber()

        if(serialNumber != null) {

            // Hashes the serial directly, without the letter-stripping step of
            // computeInitialKsn(String).
            val ksn = computeInitialKsn(CryptoUtils.kSNHash(serialNumber))

            var result = PinpadService.TP_PinpadDukptSessionStart(0)
            if (result != 0) {
                return ""
            }

            result = PinpadService.TP_PinpadWriteDukptIPEK(ipek, ksn, IPEK_POSITION, 0, 0)
            if (result != 0) {
                // The session is closed before returning, so a failed write does not leave it
                // open.
                PinpadService.TP_PinpadDukptSessionEnd()
                return ""
            }

            result = PinpadService.TP_PinpadDukptSessionEnd()
            if (result != 0) {
                return ""
            }

            val output = ByteArray(SIX_ZERO_BYTES.size)
            val ret: Int = PinpadService.TP_DesByKeyIndex(IPEK_POSITION, SIX_ZERO_BYTES, output, 1)

            return if (ret == 0) {
                val kvc = CryptoUtils.toHex(output)
                CryptoUtils.obliviate(output)
                kvc
            } else {
                CryptoUtils.obliviate(output)
                ""
            }
        }

        return ""
    }

    /**
     * Deletes any key of type 2 already in IPEK_POSITION, then writes the IPEK with the caller's
     * KSN. Unlike injectIPEK, it computes the KVC from the IPEK bytes through TP_Des rather than
     * from the slot. Any failure returns "".
     */
    override fun writeIPEK(ipek: ByteArray?, ksn: ByteArray?): String? {
        val methodName = "writeIPEK"

        if(PinpadService.TP_PinpadCheckKey(2, IPEK_POSITION) != 0){
            //There is no key written
        } else {
            Logger.info(methodName + " -> The reader has a key written on this position")
            Logger.info(methodName + " -> Removing key to inject the current key")
            PinpadService.TP_PinpadDeleteKey(2, IPEK_POSITION)
        }

        val result = PinpadService.TP_PinpadWriteDukptIPEK(ipek, ksn, IPEK_POSITION, 0, 0)

        if(result != 0){
            Logger.info(methodName + " -> Error injecting the ipek. Error Code = " +  result)
            return ""
        }

        Logger.info(methodName + "The Ipek has been injected correctly")

        val kvc = computeKVC(ipek)

        return if(kvc != null && kvc != ""){
            kvc
        } else {
            Logger.info(methodName + " -> Error calculating the KVC")
            ""
        }
    }

    /**
     * Synchronized, so two encryptions on one instance cannot interleave their session and KSN
     * use. The output is the first 3 characters of the SMID as text, then the hex-decoded rest of
     * the SMID, then the CBC ciphertext.
     */
    @Synchronized
    override fun calcDUKPTDesEncrypt(bytes: ByteArray?): ByteArray? {

        if (!startTransaction()) {
            return ByteArray(0)
        }

        var result = ByteArrayOutputStream()
        val iv = ByteArray(BLOCK_LENGTH)
        // The IV is all zero, and the SMID records it for calcDUKPTDesDecrypt.
        CryptoUtils.obliviate(iv)

        try {

            val paddedClearText = CryptoUtils.composePaddedClearText(bytes)

            val encrypted = calcDUKPTDes(paddedClearText, iv, 1)

            if (encrypted.size() <= 0) {
                throw DukptEncryptionException()
            }

            val blockResult = ByteArray(BLOCK_LENGTH)
            val ksn = ByteArray(10)
            val zeroBlock = ByteArray(BLOCK_LENGTH)
            // Encrypts a zero block only so that the device fills ksn, which then goes into the
            // SMID.
            val ret = PinpadService.TP_PinpadDukptDes(zeroBlock, blockResult, ksn, 1)

            if (ret != 0) {
                throw DukptEncryptionException()
            }

            val smid = CryptoUtils.generateSMIDForEncryption(ksn, iv)
            if (smid.length <= 0) {
                throw SmidGeneratorException()
            }

            result.write(smid.substring(0, 3).toByteArray())
            result.write(CryptoUtils.toByteArray(smid.substring(3)))
            result.write(encrypted.toByteArray())
        }catch (e: Exception){
            // Any failure, including an empty ciphertext or SMID, results in an empty array.
            // endOfTransaction below still runs.
            result = ByteArrayOutputStream()
        }

        endOfTransaction()
        return result.toByteArray()
    }

    /**
     * Reads the current KSN by asking for a MAC over a zero block inside its own session. It
     * returns an empty array if the session or the MAC fails.
     */
    val KSN: ByteArray
        get() {
            val ksn = ByteArray(10)
            val data = ByteArray(BLOCK_LENGTH)
            val out = ByteArray(BLOCK_LENGTH)

            if (!startTransaction()) {
                return ByteArray(0)
            }

            val ret = PinpadService.TP_PinpadDukptGetMac(data, out, ksn)

            endOfTransaction()

            return if (ret == 0) ksn else ByteArray(0)
        }

    /**
     * Sets the KSN used by the key at IPEK_POSITION and reports whether the device returned 0.
     */
    fun setTransactionKSN(ksn: ByteArray?): Boolean {
        return PinpadService.TP_PinpadDukptSetKSN(IPEK_POSITION, ksn) == 0
    }

    /**
     * Saves the current KSN, switches to the KSN from the message's SMID, decrypts with the SMID's
     * IV, and then sets the saved KSN back. If startTransaction fails, the KSN is restored before
     * returning.
     */
    @Synchronized
    override fun calcDUKPTDesDecrypt(bytes: ByteArray?): ByteArray? {
        val smid = CryptoUtils.parseSMID(bytes)

        if (smid == null) {
            return ByteArray(0)
        }

        // The KSN getter opens and closes its own session, which ends before the one opened below.
        val ksn = KSN
        if (ksn.isEmpty()) {
            return ByteArray(0)
        }

        if (!setTransactionKSN(smid.ksn)) {
            return ByteArray(0)
        }

        if (!startTransaction()) {
            setTransactionKSN(ksn)
            return ByteArray(0)
        }

        // The first 3 bytes are a decimal count of the SMID bytes that follow. For example, "010"
        // means the ciphertext starts at byte 13.
        val dataLen = String(Arrays.copyOfRange(bytes, 0, 3)).toInt()

        val dataEncrypted = Arrays.copyOfRange(bytes, 3 + dataLen, bytes!!.size)
        val iv = smid.iv

        val result = calcDUKPTDes(dataEncrypted, iv, 0)

        endOfTransaction()
        // A failed restore is only logged, and the decrypted result is still returned.
        if (!setTransactionKSN(ksn)) {
            Log.i("Decryption", "The current ksn can not be restored")
        }

        return if (result.size() > 0) {
            CryptoUtils.getClearText(result.toByteArray())
        } else {
            ByteArray(0)
        }
    }

    /**
     * CBC over the DUKPT key, one 8-byte block per device call. Mode 1 gives C = E(P xor
     * previous), and any other mode gives P = D(C) xor previous. In both, "previous" moves to the
     * latest ciphertext block. Input that is not a multiple of 8 returns an empty stream.
     */
    fun calcDUKPTDes(bytes: ByteArray?, iv:ByteArray, mode: Int): ByteArrayOutputStream {
        val input = ByteArrayInputStream(bytes)
        val result = ByteArrayOutputStream()

        var ret = 0
        var dataLenRead: Int

        var initializationVector = iv

        val read = ByteArray(BLOCK_LENGTH)
        var block: ByteArrayOutputStream
        val blockResult = ByteArray(BLOCK_LENGTH)
        val ksn = ByteArray(10)

        try {
            do {
                if (input.available() <= 0) {
                    break
                }

                dataLenRead = input.read(read, 0, BLOCK_LENGTH)

                // A short final block drops everything already produced.
                if (dataLenRead < BLOCK_LENGTH) {
                    return ByteArrayOutputStream()
                }

                // CBC chaining: encrypt xors before the device call, decrypt xors after it
                if (mode == 1) {

                    block = xor(read, initializationVector)

                    ret = PinpadService.TP_PinpadDukptDes(block.toByteArray(), blockResult, ksn, mode)
                    // Copies blockResult, because the same buffer is overwritten by the next
                    // block.
                    initializationVector = blockResult.copyOf(BLOCK_LENGTH)
                    result.write(blockResult)

                } else {
                    ret = PinpadService.TP_PinpadDukptDes(read, blockResult, ksn, mode)
                    block = xor(blockResult, initializationVector)
                    // The incoming ciphertext block becomes the next IV.
                    initializationVector = read.copyOf(BLOCK_LENGTH)
                    result.write(block.toByteArray())
                }
            } while (ret == 0)

        } catch (e: IOException) {
            Logger.info("calcDUKPTDes -> " + e.message)
        }

        CryptoUtils.obliviate(ksn)
        CryptoUtils.obliviate(initializationVector)

        // Any non-zero device result discards all blocks already written. Empty input leaves ret
        // at 0 and returns an empty stream.
        return if (ret != 0) {
            ByteArrayOutputStream()
        } else {
            result
        }
    }

    /**
     * Xors the two arrays position by position. The output has the length of bytes, so iv must be
     * at least that long.
     */
    fun xor(bytes: ByteArray, iv: ByteArray): ByteArrayOutputStream {

        val combination = ByteArray(bytes.size)

        var i = 0
        for( b in bytes){
            combination[i] = b xor iv[i]
            i++
        }

        val result = ByteArrayOutputStream()
        result.write(combination)

        return result
    }

    /**
     * Always returns an empty array on this device.
     */
    @Throws(UserCancelException::class, UserTimeoutException::class, GeneralException::class)
    override fun getDUKPTPinPax(
        panBlock: String?,
        amount: String?,
        expectedPinLength: String?,
        timeOut: Int
    ): ByteArray? {
        return ByteArray(0)
    }

    inner class DukptEncryptionException : Exception()
    inner class SmidGeneratorException : Exception()


    /**
     * Always returns false.
     */
    override fun incKSN(): Boolean {
        return false
    }

    /**
     * Opens a DUKPT session on the key in IPEK_POSITION and returns true only if the device
     * returns 0.
     */
    override fun startTransaction(): Boolean {
        return PinpadService.TP_PinpadDukptSessionStart(IPEK_POSITION) == 0
    }

    /**
     * Always returns true, whatever the three pinpad calls return.
     */
    override fun endOfTransaction(): Boolean {
        // This also closes PinpadService and opens it again, so each caller of startTransaction
        // must pair it with this call, and later calls still reach the pinpad.
        PinpadService.TP_PinpadDukptSessionEnd()
        PinpadService.Close()
        PinpadService.Open(context)
        return true
    }

    /**
     * The result of startTransaction is not checked. Only the key check on type 2 at IPEK_POSITION
     * decides the answer.
     */
    override fun keyIsReady(): Boolean {
        startTransaction()
        val result = PinpadService.TP_PinpadCheckKey(2, IPEK_POSITION)
        endOfTransaction()
        return result == 0
    }

    /**
     * Shows the PIN entry without DUKPT. On success it returns the block that the device wrote
     * into pinParam.Pin_Block.
     */
    fun getOfflinePin(pinParam: PinParam, pinText: Array<PinTextInfo>): PinResult {
        Logger.info("PinpadService.TP_PinpadGetPlainPin")
        val returnCode = PinpadService.TP_PinpadGetPinCustomize(pinParam, pinText, 0, 0, 0)
        return if (returnCode == 0) {
            PinResult.PinSuccess(pinParam.Pin_Block)
        } else {
            PinResult.PinFailed(returnCode)
        }
    }

    /**
     * Same as getOfflinePin, but entry goes through the DUKPT PIN call, so the block is built with
     * the key set in pinParam.KeyIndex.
     */
    fun getOnlinePin(pinParam: PinParam, pinText: Array<PinTextInfo>): PinResult {
        Logger.info("PinpadService.TP_PinpadGetPin")
        val returnCode = PinpadService.TP_PinpadDukptGetPinCustomize(pinParam, pinText, 0, 0, 0)
        return if (returnCode == 0) {
            PinResult.PinSuccess(pinParam.Pin_Block)
        } else {
            PinResult.PinFailed(returnCode)
        }
    }

    /**
     * Opens the session before choosing a path. A failure to open returns PinFailed(0) without
     * calling endOfTransaction. The Telpo paths end the session inside the helper getPin, and the
     * Pax paths end it here.
     */
    override suspend fun getPin(parameters: PinParameters): PinResult {

        if(!startTransaction()){
            return PinResult.PinFailed(0)
        }

        if (parameters is PinParameters.OfflinePinTelpo) {
            return getPin(::getOfflinePin, parameters.waitSec, parameters.maxPinLen, parameters.minPinLen, parameters.amount, parameters.cardNum, parameters.title, parameters.cntxt)
        }

        if (parameters is PinParameters.OnlinePinTelpo) {
            return getPin(::getOnlinePin, parameters.waitSec, parameters.maxPinLen, parameters.minPinLen, parameters.amount, parameters.cardNum, parameters.title, parameters.cntxt)
        }

        // This parameter type takes the same plain-PIN path as OfflinePinTelpo.
        if (parameters is PinParameters.NoEncryptioTelpo) {
            return getPin(::getOfflinePin, parameters.waitSec, parameters.maxPinLen, parameters.minPinLen, parameters.amount, parameters.cardNum, parameters.title, parameters.cntxt)
        }

        if (parameters is PinParameters.OfflinePinPax) {
            endOfTransaction()
            return PinResult.PinFailed(0)
        }

        if (parameters is PinParameters.OnlinePinPax) {
            endOfTransaction()
            return PinResult.PinFailed(0)
        }

        // Reached only for a parameter type not tested above, and the session stays open.
        throw NoWhenBranchMatchedException()
    }

    /**
     * Builds the PIN request: key slot IPEK_POSITION, card number hidden, PIN block format 0.
     */
    fun generatePinParaObject(waitSec: Int, maxPinLen: Int, minPinLen: Int, amount: String, cardNum: String, context: Context): PinParam {
        val pinParam = PinParam(context)

        pinParam.CardNo = cardNum
        pinParam.KeyIndex = IPEK_POSITION
        pinParam.WaitSec = waitSec
        pinParam.MaxPinLen = maxPinLen
        pinParam.MinPinLen = minPinLen
        pinParam.IsShowCardNo = 0
        pinParam.Amount = amount
        pinParam.PinBlockFormat = 0
        return pinParam
    }

    /**
     * A single prompt line at position 45,150 with font size 45, using the default font file.
     */
    fun generatePinText(title: String): Array<PinTextInfo> {
        val pinText = arrayOf<PinTextInfo>(PinTextInfo())

        pinText[0].FontColor = 0
        pinText[0].FontFile = ""
        pinText[0].FontSize = 45
        pinText[0].PosX = 45
        pinText[0].PosY = 150
        pinText[0].sText = title
        pinText[0].LanguageID = "en"
        return pinText
    }

    // Asks again while the pin block is empty or the pinpad returns -18
    fun getPin(lambda :(PinParam, Array<PinTextInfo>) -> PinResult , waitSec: Int, maxPinLen: Int, minPinLen: Int, amount: String, cardNum: String, title: String, cntxt: Context): PinResult{

        // Stays PinFailed(0) only if the loop never assigns it, but the loop always runs at least
        // once.
        var pinResult:PinResult = PinResult.PinFailed(0)

        val pinParam = generatePinParaObject(waitSec, maxPinLen, minPinLen, amount, cardNum, cntxt)
        val pinText = generatePinText(title)

        // The pinpad service is opened again with the caller's context before prompting.
        PinpadService.Open(cntxt)

        Logger.info("getPin")

        var result = true

        // Each retry reuses the same pinParam and pinText, so the device overwrites Pin_Block on
        // every attempt.
        while(result) {
            pinResult = lambda.invoke(pinParam, pinText)
            result = when(pinResult){
                is PinResult.PinSuccess -> {
                    CryptoUtils.toHex(pinResult.pin).contains(EMPTY_PIN_BLOCK)
                }
                is PinResult.PinFailed -> {
                    pinResult.error == -18
                }
            }
        }

        // Runs once, after the final attempt, and pairs with the startTransaction in the suspend
        // getPin.
        endOfTransaction()
        return pinResult
    }
}
