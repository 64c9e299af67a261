/*
 * Because the class is sealed, a when over PinSuccess and PinFailed needs no else branch.
 */
package com.braberix.utils.crypto

/**
 * The outcome of a PIN entry: the PIN block, or the pinpad's error code.
 */
sealed class PinResult {
    class PinSuccess(val pin: ByteArray) : PinResult()
    class PinFailed(val error: Int) : PinResult()
}
