/*
 * Stand-in for the Telpo EMV service: opening it and the device always succeeds, as on a working
 * terminal.
 */
package com.telpo.emv;

import android.content.Context;

public class EmvService {
    public static int Open(Context context) {
        return 1;
    }

    public static int deviceOpen() {
        return 0;
    }
}
