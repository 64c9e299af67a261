/*
 * All entries share the tag Crypto; a null message, or a null or message-less throwable, is logged
 * as the text null.
 */
package com.braberix.api.shared

import android.util.Log

/**
 * Logs the library's messages and errors through android.util.Log.
 */
object Logger {
    private const val TAG = "Crypto"

    fun info(message: String?) {
        Log.i(TAG, message.toString())
    }

    fun error(message: String?) {
        Log.e(TAG, message.toString())
    }

    fun error(throwable: Throwable?) {
        Log.e(TAG, throwable?.message.toString(), throwable)
    }
}
