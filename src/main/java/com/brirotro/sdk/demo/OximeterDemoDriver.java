/*
 * Driver for the oximeter demo. It starts with a fixed demo DriverInfo, which configure() may
 * replace, and it keeps the listener given at construction for the lifetime of the object.
 */
package com.brirotro.sdk.demo;

import android.content.Context;

import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import org.jetbrains.annotations.NotNull;

public final class OximeterDemoDriver extends DemoDriver {
    @NotNull
    public DriverInfo driverInfo;
    @NotNull
    public final IDeviceListener deviceListener;

    @Override
    public void configure(@NotNull DriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }

    @Override
    @NotNull
    public DriverInfo getDriverInfo() {
        return this.driverInfo;
    }

    @Override
    @NotNull
    public IDeviceListener getDeviceListener() {
        return this.deviceListener;
    }

    public OximeterDemoDriver(@NotNull Context ctx, @NotNull IDeviceListener listener) {
        super(ctx);

        this.deviceListener = listener;
        // This default DriverInfo holds until configure() is called.
        this.driverInfo = DriverInfo.ASCOM_UMS_DEMO_PO;
    }
}
