package com.brirotro.sdk.parser;

import com.brirotro.sdk.battery.BatteryParser;

/**
 * A device's data parser: the sample pipeline (receiveData, down-sampling multiple) and the raw
 * response and battery side of BatteryParser.
 */
public interface DataParser extends BatteryParser {
    void receiveData(byte[] data);

    /** Down-sampling: one sample in multiple; parsers that keep every sample ignore it. */
    default void setMultiple(int multiple) {
    }
}
