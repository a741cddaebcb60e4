/*
 * Base for storages tied to a device id fixed at construction; subclasses implement clear.
 */
package com.quasanix.android.gaphandler.storage;

abstract class Storage {
    private final String deviceId;

    public Storage(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public abstract void clear();

}
