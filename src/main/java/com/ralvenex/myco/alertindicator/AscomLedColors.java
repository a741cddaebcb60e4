package com.ralvenex.myco.alertindicator;

/**
 * RGB values of the alert LED's colours.
 */
public final class AscomLedColors
{
    public static final int RED = 0xFF0000;

    public static final int GREEN = 0x00FF00;

    private AscomLedColors()
    {
    }
}
