package com.brirotro.sdk.dataset;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;

import org.jetbrains.annotations.NotNull;

/**
 * Observable interface, with stuff to be done when device is linked and unlinked.
 */
public interface DeviceLinkObserver {

    /**
     * Called with the device that was linked. Unlink comes through onDeviceUnlink.
     */
    void onDeviceLink(@NotNull Device device);

    void onDeviceUnlink(@NotNull Device device);
}
