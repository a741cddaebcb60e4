/*
 * Serializable base holding the mode value; the two subclasses below set it in their constructors.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class AdjustParaBase implements Serializable {
    public static final int MODE_PRIMARY = 0x01;
    public static final int MODE_SECONDARY = 0x02;
    public int mode;
}
