package com.brirotro.sdk.scanner;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.DiscoveryService;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;

import org.jetbrains.annotations.NotNull;

/**
 * Hears a scanner's discovery pass: its start and stop, each device it finds for a driver, and
 * its errors; and, from the DiscoveryService, the start, progress and end of discovery as a whole.
 * Every callback does nothing unless overridden.
 */
public interface DiscoveryListener {
    default void onDiscoveryStart(@NotNull IScanner scanner) { }

    default void onDiscoveryStop(@NotNull IScanner scanner) { }

    default void onDeviceFound(@NotNull Driver driver, @NotNull Device device) { }

    default void onDiscoveryError(@NotNull IScanner scanner, int errorCode, @NotNull String message) { }

    default void onDiscoveryStart(@NotNull DiscoveryService service) { }

    default void onDiscoveryStatusUpdate(@NotNull DiscoveryService service) { }

    default void onDiscoveryStop(@NotNull DiscoveryService service) { }
}
