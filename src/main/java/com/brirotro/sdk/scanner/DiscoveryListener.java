package com.brirotro.sdk.scanner;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;

import org.jetbrains.annotations.NotNull;

/**
 * Hears a scanner's discovery pass: its start and stop, each device it finds for a driver, and
 * its errors.
 */
public interface DiscoveryListener {

    void onDiscoveryStart(@NotNull IScanner scanner);

    void onDiscoveryStop(@NotNull IScanner scanner);

    void onDeviceFound(@NotNull Driver driver, @NotNull Device device);

    void onDiscoveryError(@NotNull IScanner scanner, int errorCode, @NotNull String message);
}
