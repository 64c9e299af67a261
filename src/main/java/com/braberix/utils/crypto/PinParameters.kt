/*
 * Holds the settings for a PIN-entry prompt as a sealed set of five variants, so a `when` over
 * PinParameters can cover every case. Each variant carries a title, a wait in seconds, PIN length
 * bounds, an amount and a card number.
 */
package com.braberix.utils.crypto

import android.content.Context

sealed class PinParameters {
    class OfflinePinPax(var title: String, var waitSec: Int, var maxPinLen: Int,
                        var minPinLen: Int, var amount: String, var cardNum: String) : PinParameters()
    class OnlinePinPax(var title: String, var waitSec: Int, var maxPinLen: Int,
                       var minPinLen: Int, var amount: String, var cardNum: String) : PinParameters()

    /**
     * Unlike the two Pax variants, each Telpo variant also takes an Android Context.
     */
    class OfflinePinTelpo(var title: String, var waitSec: Int, var maxPinLen: Int,
                          var minPinLen: Int, var amount: String, var cardNum: String,
                          var cntxt: Context) : PinParameters()

    class OnlinePinTelpo(var title: String, var waitSec: Int, var maxPinLen: Int,
                         var minPinLen: Int, var amount: String, var cardNum: String,
                         var cntxt: Context) : PinParameters()

    /**
     * All properties are `var`, so any holder can still be changed after it is passed on.
     */
    class NoEncryptioTelpo(var title: String, var waitSec: Int, var maxPinLen: Int,
                           var minPinLen: Int, var amount: String, var cardNum: String,
                           var cntxt: Context) : PinParameters()
}
