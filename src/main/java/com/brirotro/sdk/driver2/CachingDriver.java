/*
 * Android driver that picks a streaming mode for each connected ECG device from the stored
 * `"CachingType"` preference and keeps that choice current. `setContext` turns off file logging,
 * initialises `VitalClient`, reads the preference (default 0) and subscribes to its changes;
 * `teardown` removes that subscription. `onValueChanged` updates the field that
 * `onDeviceConnected` consults. When a connection times out and the device is not receiving data,
 * every device is disconnected and the set is cleared, which also disconnects all `VitalClient`
 * connections.
 */
package com.brirotro.sdk.driver2;

import android.content.Context;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.brirotro.sdk.VitalClient;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.prefs.ValueListener;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class CachingDriver extends Driver implements ValueListener {
    @NotNull
    public final IDeviceListener listener;
    /**
     * 0 selects RTS mode on connect; any other value selects dual mode.
     */
    public int cachingType;
    @NotNull
    public DriverInfo driverInfo;

    @Override
    public void configure(@NotNull DriverInfo info) {
        Intrinsics.checkNotNullParameter(info, "<set-?>");
        this.driverInfo = info;
    }

    /**
     * driverInfo starts as DriverInfo.CACHING, the key the wearable manager registers it under,
     * until configure() replaces it, so getDriverInfo never returns null.
     */
    public CachingDriver(@NotNull Context ctx, @NotNull IDeviceListener listener) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(listener, "listener");

        this.listener = listener;
        this.driverInfo = DriverInfo.CACHING;
    }

    @Override
    public void setContext(@NotNull final Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        super.setContext(ctx);
        LogUtils.allowWriteToFile(false);
        VitalClient.getInstance().init(ctx);

        // If the context reference is empty, `cachingType` keeps its earlier value (0 when new)
        // and no preference listener is registered.
        final Context context = this.getContextRef().get();
        if (context != null) {
            Intrinsics.checkNotNull(context);
            this.cachingType = (new PreferenceStore(context)).readInt("CachingType", 0);
            (new PreferenceStore(context)).addListener("CachingType", this);
        }

    }

    @Override
    public void teardown() {
        super.teardown();
        final Context context = this.getContextRef().get();
        if (context != null) {
            Intrinsics.checkNotNull(context);
            (new PreferenceStore(context)).removeListener("CachingType", this);
        }

    }

    @Override
    public void onDeviceConnected(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        // Assumes every device this driver receives is an `EcgDevice`; any other type fails the
        // cast with a `ClassCastException`.
        EcgDevice dev = (EcgDevice) device;
        // E.g. a stored value of 0 calls `startRtsMode`, while 1 or 2 both call `startDualMode`.
        if (this.cachingType == 0) {
            dev.startRtsMode();
        } else {
            dev.startDualMode();
        }

        // The mode is started before the base driver hears of the connection.
        super.onDeviceConnected(device);
    }

    @Override
    public void onDeviceUnlink(@NotNull Device dev) {
        Intrinsics.checkNotNullParameter(dev, "dev");
        super.onDeviceUnlink(dev);

        // The base unlink runs first and any exception from `stop` is dropped, so a failing stop
        // does not abort the unlink.
        try {
            dev.stop();
        } catch (Exception e) {
            // stop failures are ignored on unlink
        }

    }

    @Override
    public void onValueChanged(@NotNull String key, @NotNull Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(key, "CachingType")) {
            // The cast assumes the preference store delivers an `Integer` for this key; another
            // type throws `ClassCastException`.
            this.cachingType = (Integer) value;
        }

    }

    @Override
    public void clearDevices() {
        // All `VitalClient` connections are closed before the base class clears its device set.
        VitalClient.getInstance().disconnectAll();
        super.clearDevices();
    }

    @Override
    @NotNull
    public DriverInfo getDriverInfo() {
        return this.driverInfo;
    }

    @Override
    @NotNull
    public IDeviceListener getDeviceListener() {
        return this.listener;
    }

    @Override
    public void onConnectionTimeout(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        super.onConnectionTimeout(device);
        // A timeout on a device that is still receiving data leaves all connections in place.
        if (!device.isReceivingData()) {
            // Each device is disconnected before `clearDevices` empties the set.
            this.forEachDevice(CachingDriver::disconnectDevice);
            this.clearDevices();
        }

    }

    /**
     * Adapter shaped for `forEachDevice`: the serial is ignored and `Unit` is returned only to
     * satisfy the function type.
     */
    private static final Unit disconnectDevice(String serial, Device dev) {
        Intrinsics.checkNotNullParameter(serial, "<unused var>");
        Intrinsics.checkNotNullParameter(dev, "dev");
        dev.disconnect();
        return Unit.INSTANCE;
    }
}
