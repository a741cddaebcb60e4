/*
 * Deprecated serializable class with no instance fields; it holds only the SERIAL_VERSION_UID
 * constant.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

@Deprecated
public class DeprecatedPlaceholder implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;
}
