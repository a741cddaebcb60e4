/*
 * Enumerates the overflow handling choices that a flow can select.
 */
package com.brirotro.sdk.flow;

public enum OverflowStrategy {
    PASS_THROUGH,
    FULL,
    SPECIAL,
    UNBOUNDED_IN,
    ERROR,
    NONE
}
