/*
 * Supplies empty bodies for every VsmDeviceListener callback, so a subclass can override only the
 * events it needs and ignore the rest.
 */
package ch.sysatec.quasanix.vsm.core;

import androidx.annotation.NonNull;

/**
 * Default implementation of the listener for this class
 */
public class DefaultVsmDeviceObserver implements VsmDeviceListener {
    @Override
    public void onVsmDeviceConnected(@NonNull VsmDevice device, boolean isFullyConnected) {
    }

    @Override
    public void onVsmDeviceConnecting(@NonNull VsmDevice device) {
    }

    /**
     * VsmDevice calls this for any error state, then resets its own state to DISCONNECTED.
     */
    @Override
    public void onVsmDeviceConnectionError(@NonNull VsmDevice device, VsmConnectionState error) {
    }

    @Override
    public void onVsmDeviceDisconnected(@NonNull VsmDevice device, int statusCode) {
    }

    @Override
    public void onVsmDeviceReady(@NonNull VsmDevice device) {
    }
}
