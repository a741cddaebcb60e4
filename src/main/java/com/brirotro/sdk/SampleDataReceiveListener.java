package com.brirotro.sdk;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * Receives each sample a device streams; isFlash tells a sample read back from the device's
 * flash from a live one.
 */
public interface SampleDataReceiveListener {
    void onReceiveSampleData(Device device, boolean isFlash, SampleData sampleData);
}
