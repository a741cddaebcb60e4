/*
 * Connects the demo blood-pressure monitor to the driver framework, handing back the listener
 * given at construction and a DriverInfo that starts as ASCOM_UMS_DEMO_PRESSURE.
 */
package com.brirotro.sdk.demo;

import android.content.Context;

import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import org.jetbrains.annotations.NotNull;

/** Driver of the demo blood-pressure monitor. */
public final class PressureDemoDriver extends DemoDriver {
    @NotNull
    public final IDeviceListener listener;
    @NotNull
    public DriverInfo driverInfo = DriverInfo.ASCOM_UMS_DEMO_PRESSURE;

    public PressureDemoDriver(@NotNull Context ctx, @NotNull IDeviceListener listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    @NotNull
    public DriverInfo getDriverInfo() {
        return this.driverInfo;
    }

    @Override
    public void configure(@NotNull DriverInfo info) {
        // Overwrites the driver info without checks, so getDriverInfo returns whatever was stored
        // last; the listener cannot change.
        this.driverInfo = info;
    }

    @Override
    @NotNull
    public IDeviceListener getDeviceListener() {
        return this.listener;
    }
}
