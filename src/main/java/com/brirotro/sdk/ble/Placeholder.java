/*
 * Empty final class with no members or behavior.
 */
package com.brirotro.sdk.ble;

public final class Placeholder { }
