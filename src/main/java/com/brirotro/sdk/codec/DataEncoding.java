package com.brirotro.sdk.codec;

/**
 * Provide two kinds of encoding: UTF, HEX.
 */
public enum DataEncoding {
    UTF(1),
    HEX(2);

    /**
     * Numeric code exposed through getValue: 1 for UTF, 2 for HEX.
     */
    public int v;

    DataEncoding(int v) {
        this.v = v;
    }

    public int getValue() {
        return v;
    }
}
