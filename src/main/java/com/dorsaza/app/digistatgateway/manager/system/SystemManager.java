package com.dorsaza.app.digistatgateway.manager.system;

import android.content.Context;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.dialer.CallService;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.receiver.BatteryReceiver;
import com.dorsaza.app.digistatgateway.receiver.IntentReceiver;
import com.brirotro.sdk.alert2.AlertMessageHandler;
import com.brirotro.sdk.message2.vvo;
import com.brirotro.sdk.i8.vva;
import com.brirotro.sdk.prefs.vvb;
import com.brirotro.sdk.broadcast.vvc;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.location2.vvk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class SystemManager implements vva, vvc, vvb, com.brirotro.sdk.b8.vvb {
    @NotNull
    public final Context context;
    @NotNull
    public final PreferenceStore preferences;
    @NotNull
    public final com.brirotro.sdk.z8.vva sensorRegistry;
    @NotNull
    public final com.brirotro.sdk.n9.vva alarmNotifier;
    public BatteryReceiver batteryReceiver;
    public com.brirotro.sdk.l8.vvc bluetooth;
    @Nullable
    public com.brirotro.sdk.b8.vvc intentReceiver;
    @Nullable
    public com.brirotro.sdk.b8.vvd deviceScanner;
    public AlertMessageHandler led;
    public int batteryAlarmLevel;
    public vvk positionManager;
    @Nullable
    public com.brirotro.sdk.l9.vva lastBatteryData;

    @Override
    public void vva(@NotNull com.brirotro.sdk.l9.vva batteryData) {
        Intrinsics.checkNotNullParameter(batteryData, "batteryData");
        // The comparison is inclusive: with the default threshold of 15, a reading of exactly 15
        // raises the low-battery alarm and 16 clears it.
        if (batteryData.vva() <= this.batteryAlarmLevel) {
            vvo.vva.vvh(new com.brirotro.sdk.a9.vva(batteryData, this.batteryAlarmLevel, this.context.getString(R.string.battery_low)));
        } else {
            vvo.vva.vvc(com.brirotro.sdk.a9.vva.vvn.vva());
        }

        // Kept so that a later threshold change can be re-checked at once instead of waiting for a
        // new reading.
        this.lastBatteryData = batteryData;
    }

    @Override
    public void vvb(@NotNull String key, @NotNull Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(key, "GatewayBatteryAlarmLevel")) {
            // The cast assumes the preference value is an Integer; any other type throws
            // ClassCastException.
            this.batteryAlarmLevel = (Integer) value;
            com.brirotro.sdk.l9.vva lastBatteryData = this.lastBatteryData;
            // Re-evaluate the last known battery level against the new threshold
            if (lastBatteryData != null) {
                if (lastBatteryData.vva() <= this.batteryAlarmLevel) {
                    vvo.vva.vvh(new com.brirotro.sdk.a9.vva(lastBatteryData, this.batteryAlarmLevel, this.context.getString(R.string.battery_low)));
                } else {
                    vvo.vva.vvc(com.brirotro.sdk.a9.vva.vvn.vva());
                }
            }
        }
    }

    @Override
    public void vvc() {
        String emergencyNumber = this.preferences.readString("EmergencyNumber");
        // Starts a call only when an emergency number is stored and expert mode is off; a missing
        // ExpertMode entry counts as off.
        if (emergencyNumber != null && !this.preferences.readBool("ExpertMode", false)) {
            CallService.Companion.startCall(this.context, emergencyNumber);
        }
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @NotNull
    public final PreferenceStore getPreferences() {
        return this.preferences;
    }

    @NotNull
    public final com.brirotro.sdk.z8.vva getSensorRegistry() {
        return this.sensorRegistry;
    }

    @NotNull
    public final com.brirotro.sdk.n9.vva getAlarmNotifier() {
        return this.alarmNotifier;
    }

    @NotNull
    public final com.brirotro.sdk.l8.vvc getBluetooth() {
        com.brirotro.sdk.l8.vvc bluetooth = this.bluetooth;
        if (bluetooth != null) {
            return bluetooth;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bluetooth");

        return null;
    }

    public final void setBluetooth(@NotNull com.brirotro.sdk.l8.vvc bluetooth) {
        Intrinsics.checkNotNullParameter(bluetooth, "<set-?>");
        this.bluetooth = bluetooth;
    }

    @Nullable
    public final com.brirotro.sdk.b8.vvc getIntentReceiver() {
        return this.intentReceiver;
    }

    public final void setIntentReceiver(@Nullable com.brirotro.sdk.b8.vvc intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    @Nullable
    public final com.brirotro.sdk.b8.vvd getDeviceScanner() {
        return this.deviceScanner;
    }

    public final void setDeviceScanner(@Nullable com.brirotro.sdk.b8.vvd deviceScanner) {
        this.deviceScanner = deviceScanner;
    }

    @NotNull
    public final AlertMessageHandler getLed() {
        AlertMessageHandler led = this.led;
        if (led != null) {
            return led;
        }
        Intrinsics.throwUninitializedPropertyAccessException("led");

        return null;
    }

    public final void setLed(@NotNull AlertMessageHandler led) {
        Intrinsics.checkNotNullParameter(led, "<set-?>");
        this.led = led;
    }

    public final int getBatteryAlarmLevel() {
        return this.batteryAlarmLevel;
    }

    public final void setBatteryAlarmLevel(int batteryAlarmLevel) {
        this.batteryAlarmLevel = batteryAlarmLevel;
    }

    @NotNull
    public final vvk getPositionManager() {
        vvk positionManager = this.positionManager;
        if (positionManager != null) {
            return positionManager;
        }

        Intrinsics.throwUninitializedPropertyAccessException("positionManager");

        return null;
    }

    public final void setPositionManager(@NotNull vvk positionManager) {
        Intrinsics.checkNotNullParameter(positionManager, "<set-?>");
        this.positionManager = positionManager;
    }

    // Sets up listeners, receivers and hardware managers
    @Override
    public final void vvf() {
        this.alarmNotifier.vvb(this.context);
        // setLed must come first, because the getLed calls below read the field it fills.
        this.setLed(AlertMessageHandler.Companion.create(this.context));
        this.preferences.addListener("GatewayBatteryAlarmLevel", this);
        this.sensorRegistry.vvk(this);
        this.sensorRegistry.vvk(this.getLed());
        vvo.vva.vvf(this.getLed());
        this.batteryReceiver = new BatteryReceiver(this.sensorRegistry);
        BatteryReceiver batteryReceiver = this.batteryReceiver;
        if (batteryReceiver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("batteryReceiver");
            batteryReceiver = null;
        }

        // This manager and the LED are registered with sensorRegistry before the receiver built on
        // that registry is started.
        batteryReceiver.start(this.context);
        this.setBluetooth(new com.brirotro.sdk.l8.vvc(this.context));
        vvk positionManager = new vvk(this.context);
        positionManager.vvf();
        this.setPositionManager(positionManager);
        com.brirotro.sdk.b8.vvc intentReceiver = new com.brirotro.sdk.b8.vvc();
        intentReceiver.vvt(this.context);
        this.setIntentReceiver(intentReceiver);
        com.brirotro.sdk.b8.vvd deviceScanner = new com.brirotro.sdk.b8.vvd();
        deviceScanner.vvt(this.context);
        // The scanner is given this manager before it is stored in the field.
        deviceScanner.vvo(this);
        this.setDeviceScanner(deviceScanner);
    }

    // Tears down everything set up in vvf(), ignoring failures
    @Override
    public void vve() {
        // Each try block is separate, so a failure in one group still lets the following groups
        // run.
        try {
            this.preferences.removeListener("GatewayBatteryAlarmLevel", this);
            this.sensorRegistry.vvl(this);
            this.sensorRegistry.vvl(this.getLed());
            vvo.vva.vvg(this.getLed());
        } catch (Exception e) {
        }

        try {
            BatteryReceiver batteryReceiver = this.batteryReceiver;
            if (batteryReceiver == null) {
                Intrinsics.throwUninitializedPropertyAccessException("batteryReceiver");
                batteryReceiver = null;
            }

            batteryReceiver.stop(this.context);
            this.sensorRegistry.vvc();
        } catch (Exception e) {
        }

        // These three calls sit outside any try block, so an exception here propagates and skips
        // unregistering the intent receiver and device scanner below.
        this.getBluetooth().vve();
        this.getPositionManager().vve();
        this.alarmNotifier.vvl();
        try {
            IntentReceiver receiver = this.intentReceiver;
            if (receiver != null) {
                receiver.unregister(this.context);
            }

            receiver = this.deviceScanner;
            if (receiver != null) {
                receiver.unregister(this.context);
            }
        } catch (Exception e) {
        }

    }

    public SystemManager(@NotNull Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.context = ctx;
        this.preferences = new PreferenceStore(this.context);
        // The threshold starts at the stored value, or 15 when none is stored. Later changes
        // arrive through vvb once vvf has registered the listener.
        this.batteryAlarmLevel = this.preferences.readInt("GatewayBatteryAlarmLevel", 15);
        this.sensorRegistry = new com.brirotro.sdk.z8.vva();
        this.alarmNotifier = new com.brirotro.sdk.n9.vva();
    }
}
