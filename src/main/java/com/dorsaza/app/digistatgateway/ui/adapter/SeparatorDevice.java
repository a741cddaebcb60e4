/*
 * Placeholder device that carries only a title, so a header row can sit in a list of devices. The
 * constructor fixes its info to DriverInfo.UNKNOWN and its status to SAMPLING. connect,
 * disconnect, start and stop all throw IllegalStateException, so any code that tries to operate
 * the header fails at once.
 */
package com.dorsaza.app.digistatgateway.ui.adapter;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class SeparatorDevice
        extends Device {

    @NotNull private final String title;

    /**
     * The empty string and 0 are passed to Device as they are; only title carries data.
     */
    public SeparatorDevice(@NotNull String title) {
        super("", 0);
        Intrinsics.checkNotNullParameter(title, "title");
        this.title = title;
        setInfo(DriverInfo.UNKNOWN);
        setStatus(Device.Status.SAMPLING);
    }

    @Override // com.dorsaza.app.digistatgateway.wearable.core.device.Device
    public void connect() {
        throw new IllegalStateException("header interaction");
    }

    @Override // com.dorsaza.app.digistatgateway.wearable.core.device.Device
    public void disconnect() {
        throw new IllegalStateException("header interaction");
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @Override // com.dorsaza.app.digistatgateway.wearable.core.device.Device
    public void start() {
        throw new IllegalStateException("header interaction");
    }

    @Override // com.dorsaza.app.digistatgateway.wearable.core.device.Device
    public void stop() {
        throw new IllegalStateException("header interaction");
    }
}
