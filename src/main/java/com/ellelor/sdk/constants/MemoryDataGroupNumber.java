/*
 * Enum that maps each memory data group name to a fixed integer code, read through getValue.
 */
package com.ellelor.sdk.constants;

public enum  MemoryDataGroupNumber {
    GROUP_1(0),
    GROUP_2(1),
    GROUP_ALL(0xFE);

    private int value;

    MemoryDataGroupNumber(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
