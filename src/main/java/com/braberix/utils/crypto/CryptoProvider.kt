/*
 * The tests drive CryptoPax and CryptoTelpo through these same calls. A key must first be loaded
 * with injectIPEK or writeIPEK before data encryption or PIN entry, after which the tests expect
 * keyIsReady to be true. CryptoTelpo's calcDUKPTDes runs between startTransaction and
 * endOfTransaction.
 */
package com.braberix.utils.crypto

import android.content.Context

/**
 * Key management and DUKPT cryptography on a payment terminal's secure device.
 */
interface CryptoProvider {
    fun setContext(context: Context?)

    fun computeKVC(key: ByteArray?): String?

    fun computeInitialKsn(serial: String?): ByteArray?

    fun computeInitialKsn(serial: Int): ByteArray?

    fun computeInitialKsn(serial: Int, bdkIndex: Int): ByteArray?

    fun computeIPEK(keySerialNumber: ByteArray?): ByteArray?

    fun computeIPEK(keySerialNumber: ByteArray?, bdk: ByteArray?): ByteArray?

    fun injectBDK(bdk: ByteArray?): String?

    fun injectIPEK(ipek: ByteArray?): String?

    fun writeIPEK(ipek: ByteArray?, ksn: ByteArray?): String?

    fun calcDUKPTDesEncrypt(bytes: ByteArray?): ByteArray?

    fun calcDUKPTDesDecrypt(bytes: ByteArray?): ByteArray?

    @Throws(UserCancelException::class, UserTimeoutException::class, GeneralException::class,
        PinByPassByFunkeyException::class, NoPinInputException::class)
    fun getDUKPTPinPax(panBlock: String?, amount: String?, expectedPinLength: String?, timeOut: Int): ByteArray?

    fun incKSN(): Boolean

    fun startTransaction(): Boolean

    fun endOfTransaction(): Boolean

    fun keyIsReady(): Boolean

    /**
     * CryptoTelpoTest expects a cancelled entry to give PinFailed with a non-zero code rather than
     * an exception.
     */
    suspend fun getPin(parameters: PinParameters): PinResult
}
