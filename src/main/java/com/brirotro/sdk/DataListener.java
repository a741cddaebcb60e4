package com.brirotro.sdk;

import com.brirotro.sdk.model.Device;

import java.util.Map;

/**
 * Receives the data maps that a device master decodes.
 */
public interface DataListener {
    void onReceiveData(Device device, Map<String, Object> result);
}
