/*
 * Declares a scanner contract: scanning all devices or one device id, stopping, tracking
 * registered drivers and known device ids, reporting readiness and the found count, and getting
 * and setting a timeout.
 */
package com.dorsaza.app.digistatgateway.wearable.core.discovery;

import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.brirotro.sdk.scanner.DiscoveryListener;

import org.jetbrains.annotations.NotNull;

public interface IScanner {

    boolean isScanning();

    void stop();

    @NotNull
    DiscoveryListener getScanSession();

    boolean isDeviceKnown(@NotNull String deviceId);

    void removeDriver(@NotNull Driver driver);

    boolean hasDriver(@NotNull Driver driver);

    void addDriver(@NotNull Driver driver);

    boolean isReady();

    int getFoundCount();

    boolean scanAll();

    void setScanning(boolean scanning);

    void setTimeout(int timeout);

    int getTimeout();

    boolean scanFor(@NotNull String deviceId);

}
