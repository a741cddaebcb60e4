package com.brirotro.sdk.config;

import com.brirotro.sdk.gatt2.ConnectionParams;

import java.util.UUID;

/**
 * Which discovered GATT services of a supported device are kept: the main services registered for
 * the device handlers and the Device Information service.
 */
public class BondedDeviceFilter {

    private static final BondedDeviceFilter INSTANCE = new BondedDeviceFilter();

    public static BondedDeviceFilter getInstance() {
        return INSTANCE;
    }

    public boolean matchesServiceUuid(UUID uuid) {
        return uuid != null && (ConnectionParams.DEVICE_INFO_SERVICE_UUID.equals(uuid)
                || ConnectionParams.mainServiceUuids.contains(uuid));
    }
}
