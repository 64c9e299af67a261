/*
 * Stand-in for the Telpo pinpad's prompt text: the fields the library sets.
 */
package com.telpo.pinpad;

public class PinTextInfo {
    public int FontColor;
    public String FontFile;
    public int FontSize;
    public int PosX;
    public int PosY;
    public String sText;
    public String LanguageID;
}
