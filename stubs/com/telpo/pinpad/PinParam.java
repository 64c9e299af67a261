/*
 * Stand-in for the Telpo pinpad's PIN entry parameters: the fields the library sets, and the PIN
 * block the entry gives back.
 */
package com.telpo.pinpad;

import android.content.Context;

public class PinParam {
    public String CardNo;
    public int KeyIndex;
    public int WaitSec;
    public int MaxPinLen;
    public int MinPinLen;
    public int IsShowCardNo;
    public String Amount;
    public int PinBlockFormat;
    public byte[] Pin_Block;

    public PinParam(Context context) {
    }
}
