/*
 * Turns device lifecycle events into MessageBus messages. BatteryMessages carry connecting,
 * connected or parameter-update text plus the device's battery alarm level, and
 * DeviceAlertMessages flag devices that are linked but not connected. Every event handler ignores
 * devices whose mode is not ONLINE. publishInitialState is different: it clears alerts for every
 * device that does not qualify, offline ones included. The alarm level comes from a per-device
 * override map, falling back to a global value read from preferences and kept current by
 * onValueChanged. The constructor publishes the registry's initial alert state right away.
 */
package com.brirotro.sdk.dataset;

import android.content.Context;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.messages.BatteryMessage;
import com.brirotro.sdk.messages.DeviceAlertMessage;
import com.brirotro.sdk.prefs.ValueListener;
import com.brirotro.sdk.util5.TimeUtils2;

import java.lang.ref.WeakReference;
import java.time.format.FormatStyle;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Publishes wearable events, aka: Device Alarms and notification on parameter updates
 * This is just a Device event listener
 */
public final class DeviceEventPublisher extends WearableEvents implements ValueListener, DeviceLinkObserver {

    /**
     * Holds the application context weakly. Most handlers skip posting once it has been cleared.
     * The no-parameter branches of measure and status updates still post, using "--" as the text.
     */
    @NotNull
    public final WeakReference<Context> contextRef;

    @NotNull
    public final PreferenceStore preferences;

    /**
     * Global battery threshold: read from the "WearableBatteryAlarmLevel" preference with a
     * default of 25, and overwritten when that key changes.
     */
    public int batteryAlarmLevel;

    /**
     * Per-device overrides keyed by the device info name. The field is volatile because
     * setBatteryAlarms replaces the whole map rather than editing it.
     */
    @NotNull
    public volatile Map<String, Integer> batteryAlarms;

    @NotNull
    public final WeakReference<Context> getContextRef() {
        return this.contextRef;
    }

    @NotNull
    public final PreferenceStore getPreferences() {
        return this.preferences;
    }

    /**
     * With overrides {"A": 10}, a device named "A" gets 10, while any other device gets
     * batteryAlarmLevel, for example 25.
     */
    public final int getBatteryAlarmLevel(Device device) {
        Integer level = batteryAlarms.get(device.getInfo().name());
        return level != null ? level.intValue() : batteryAlarmLevel;
    }

    public final void setBatteryAlarms( @NotNull Map<String, Integer> batteryAlarms) {
        Intrinsics.checkNotNullParameter(batteryAlarms, "batteryAlarms");
        this.batteryAlarms = batteryAlarms;
    }

    @Override
    public void onDeviceFound( @NotNull Driver driver,  @NotNull Device device) {
        Intrinsics.checkNotNullParameter(driver, "driver");
        Intrinsics.checkNotNullParameter(device, "device");
    }

    @Override
    public void onDeviceConnecting( @NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (device.getInfo().getMode() != DriverInfo.Mode.ONLINE) {
            return;
        }

        Context ctx  = contextRef.get();
        if (ctx != null)    {
            MessageBus.Companion bus = MessageBus.Companion;
            // A device that is connecting is no longer missing, so its alert is cleared before the
            // status message is posted.
            bus.remove(new DeviceAlertMessage(device));
            String connecting = ctx.getString(R.string.connecting_device);
            Intrinsics.checkNotNullExpressionValue(connecting, "getString(...)");
            bus.push(new BatteryMessage(device, connecting, this.getBatteryAlarmLevel(device)));
        }
    }

    @Override
    public void onDeviceConnected(@NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (device.getInfo().getMode() != DriverInfo.Mode.ONLINE) {
            return;
        }

        Context ctx = contextRef.get();
        if (ctx != null)    {
            MessageBus.Companion bus = MessageBus.Companion;
            bus.remove(new DeviceAlertMessage(device));
            // Every online device has its alert cleared, but only a linked device gets a
            // "connected" battery message.
            if (device.getLinked()) {
                String connected = ctx.getString(R.string.device_connected);
                Intrinsics.checkNotNullExpressionValue(connected, "getString(...)");
                bus.push(new BatteryMessage(device, connected, this.getBatteryAlarmLevel(device)));
            }
        }
    }

    @Override
    public void onDeviceMeasure( @NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (device.getInfo().getMode() == DriverInfo.Mode.ONLINE && device.getLinked() ) {
            // When the device has parameters, the text is the "updated" string followed by the
            // last update time in SHORT style; otherwise a generic "no parameter" text is used.
            if (device.getParams().size() > 0) {
                Context ctx = contextRef.get();
                if (ctx != null)    {
                    MessageBus.Companion bus = MessageBus.Companion;
                    bus.push(new BatteryMessage(device, ctx.getString(R.string.param_updated) + " " + TimeUtils2.Companion.formatTime(device.getLastUpdate(), FormatStyle.SHORT), this.getBatteryAlarmLevel(device)));
                }
            } else {
                Context ctx = contextRef.get();
                String noParamText = "--";
                if (ctx != null)    {
                    noParamText = ctx.getString(R.string.no_param_generic);
                    Intrinsics.checkNotNullExpressionValue(noParamText, "getString(...)");
                }
                MessageBus.Companion bus = MessageBus.Companion;
                bus.push(new BatteryMessage(device, noParamText, this.getBatteryAlarmLevel(device)));

            }
        }
    }


    @Override
    public void onDeviceStatusUpdate( @NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (device.getInfo().getMode() == DriverInfo.Mode.ONLINE && device.getLinked()) {
            MessageBus.Companion bus = MessageBus.Companion;
            // Unlike onDeviceMeasure, a status update also clears any missing-device alert.
            bus.remove(new DeviceAlertMessage(device));
            if (device.getParams().size() > 0) {
                Context ctx = contextRef.get();
                if (ctx != null)    {
                    bus.push(new BatteryMessage(device, ctx.getString(R.string.param_updated) + " " + TimeUtils2.Companion.formatTime(device.getLastUpdate(), FormatStyle.SHORT), this.getBatteryAlarmLevel(device)));
                }
            } else {
                Context ctx = contextRef.get();
                String noParamText = "--";
                if (ctx != null)    {
                    noParamText = ctx.getString(R.string.no_param_generic);
                    Intrinsics.checkNotNullExpressionValue(noParamText, "getString(...)");
                }
                bus.push(new BatteryMessage(device, noParamText, this.getBatteryAlarmLevel(device)));
            }
        }
    }

    @Override
    public void onDeviceUnlink( @NotNull Device dev) {
        Intrinsics.checkNotNullParameter(dev, "dev");
        if (dev.getInfo().getMode() != DriverInfo.Mode.ONLINE) {
            return;
        }

        MessageBus.Companion bus = MessageBus.Companion;
        bus.remove(new DeviceAlertMessage(dev));
        // This BatteryMessage is built with a level of 0 and is used only to request removal of
        // the device's battery message.
        bus.remove(new BatteryMessage(dev, 0));
    }

    @Override
    public void onDeviceDisconnected( @NotNull Device device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (device.getInfo().getMode() != DriverInfo.Mode.ONLINE) {
            return;
        }

        MessageBus.Companion bus = MessageBus.Companion;
        bus.remove(new DeviceAlertMessage(device));
        bus.remove(new BatteryMessage(device, 0));
        // A device that disconnects while still linked gets a missing-device alert; an unlinked
        // device only has its messages removed.
        if (device.getLinked()) {
            if (device.getInfo().getMode() == DriverInfo.Mode.ONLINE)    {
                Context ctx = contextRef.get();
                if (ctx != null)    {
                    bus.push(new DeviceAlertMessage(device, device.getInfo().name() + ": " + ctx.getString(R.string.missing_device)));
                }
            }
        }
    }

    @Override
    public void onDeviceLink(@NotNull Device dev) {
        Intrinsics.checkNotNullParameter(dev, "dev");
        // Linking a device that is not yet connected raises the missing alert immediately; a later
        // onDeviceConnected clears it.
        if (!dev.isConnected() && dev.getInfo().getMode() == DriverInfo.Mode.ONLINE) {
            Context ctx = this.contextRef.get();
            if (ctx != null)    {
                    MessageBus.Companion bus = MessageBus.Companion;
                    bus.push(new DeviceAlertMessage(dev, dev.getInfo().name() + ": " + ctx.getString(R.string.missing_device)));
            }
        }
    }


    @Override
    public void onValueChanged( @NotNull String key,  @NotNull Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(key, "WearableBatteryAlarmLevel")) {
            // Only this key is handled. The value must be an Integer, otherwise the cast throws
            // ClassCastException.
            batteryAlarmLevel = ((Integer)value).intValue();
        }
    }

    public final void publishInitialState( @NotNull DeviceRegistry devices) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        Context ctx = contextRef.get();
        if (ctx != null) {
            for (Device device : devices.getDevices()) {
                // Only linked, disconnected, online devices get an alert; every other device has
                // any existing alert removed, so the bus matches the registry's current state.
                if (device.getLinked() && !device.isConnected() && device.getInfo().getMode() == DriverInfo.Mode.ONLINE) {
                    MessageBus.Companion bus = MessageBus.Companion;
                    bus.push(new DeviceAlertMessage(device, device.getInfo().name() + ": " + ctx.getString(R.string.missing_device)));
                } else {
                    MessageBus.Companion bus = MessageBus.Companion;
                    bus.remove(new DeviceAlertMessage(device));
                }
            }
        }
    }

    public DeviceEventPublisher( @NotNull Context ctx,  @NotNull DeviceRegistry devices) {
        super();
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(devices, "devices");
        // Stores the application context rather than the given one, so an Activity passed in is
        // not referenced.
        this.contextRef = new WeakReference<>(ctx.getApplicationContext());
        this.preferences = new PreferenceStore(ctx);
        this.batteryAlarmLevel = this.preferences.readInt("WearableBatteryAlarmLevel", 25);
        this.batteryAlarms = new LinkedHashMap<>();
        // Runs last in the constructor, after the preferences and the map are ready, so alerts for
        // already linked but missing devices are posted as soon as the object exists.
        this.publishInitialState(devices);
    }
}
