/*
 * Runs the gateway's background services and turns battery readings into low-battery alarms on the
 * message bus. The constructor only builds the preference store, sensor registry and alarm
 * notifier and reads the stored threshold; start then creates and registers the LED handler,
 * battery receiver, Bluetooth dispatcher, position manager and the alert and call receivers, and
 * release tears them down. The bluetooth, led and positionManager getters throw until start has
 * set them. onState and onValueChanged share batteryAlarmLevel and lastBatteryData, so either a
 * new reading or a new threshold decides whether a battery message is pushed or removed.
 */
package com.dorsaza.app.digistatgateway.manager.system;

import android.content.Context;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.dialer.CallService;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.receiver.BatteryReceiver;
import com.dorsaza.app.digistatgateway.receiver.IntentReceiver;
import com.brirotro.sdk.alert2.AlertMessageHandler;
import com.dorsaza.app.digistatgateway.receiver.SensorRegistry;
import com.brirotro.sdk.alert.BatteryMessage;
import com.brirotro.sdk.battery.ManagerLifecycle;
import com.brirotro.sdk.bluetooth.BluetoothDispatcher;
import com.brirotro.sdk.broadcast.DeviceState;
import com.brirotro.sdk.broadcast.StateListener;
import com.brirotro.sdk.events.CallListener;
import com.brirotro.sdk.events.GatewayAlertReceiver;
import com.brirotro.sdk.events.GatewayCallReceiver;
import com.brirotro.sdk.message2.AlarmNotifier;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.prefs.ValueListener;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.location2.PositionManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class SystemManager implements ManagerLifecycle, StateListener, ValueListener, CallListener {
    @NotNull
    public final Context context;
    @NotNull
    public final PreferenceStore preferences;
    @NotNull
    public final SensorRegistry sensorRegistry;
    @NotNull
    public final AlarmNotifier alarmNotifier;
    /**
     * Set in start; release checks it and, when start never ran, the resulting exception is
     * swallowed by its try block.
     */
    public BatteryReceiver batteryReceiver;
    public BluetoothDispatcher bluetooth;
    @Nullable
    public GatewayAlertReceiver intentReceiver;
    @Nullable
    public GatewayCallReceiver callReceiver;
    public AlertMessageHandler led;
    /**
     * A reading at or below this level raises the alarm, so with the default 15 a level of 15
     * alarms and 16 clears it.
     */
    public int batteryAlarmLevel;
    public PositionManager positionManager;
    /**
     * Null until the first reading; kept so a threshold change can be checked at once without
     * waiting for the next reading.
     */
    @Nullable
    public DeviceState lastBatteryData;

    @Override
    public void onState(@NotNull DeviceState batteryData) {
        Intrinsics.checkNotNullParameter(batteryData, "batteryData");
        // Same inclusive test as onValueChanged: with a threshold of 20, a level of 20 pushes a
        // BatteryMessage carrying the reading, the threshold and the localized text.
        if (batteryData.getLevel() <= this.batteryAlarmLevel) {
            MessageBus.Companion.push(new BatteryMessage(batteryData, this.batteryAlarmLevel, this.context.getString(R.string.battery_low)));
        } else {
            // Removal is by type id and runs on every reading above the threshold, whether or not
            // a battery message is currently pending.
            MessageBus.Companion.removeById(BatteryMessage.Companion.getTypeId());
        }

        this.lastBatteryData = batteryData;
    }

    @Override
    public void onValueChanged(@NotNull String key, @NotNull Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // Only the threshold key is acted on; any other key is ignored.
        if (Intrinsics.areEqual(key, "GatewayBatteryAlarmLevel")) {
            // The value must be an Integer; any other type throws ClassCastException here, before
            // the threshold or the alarm state changes.
            this.batteryAlarmLevel = (Integer) value;
            DeviceState lastBatteryData = this.lastBatteryData;
            // Re-evaluate the last known battery level against the new threshold
            if (lastBatteryData != null) {
                // Example: last level 18, threshold raised from 15 to 20, so 18 <= 20 and the
                // alarm is pushed without a new reading.
                if (lastBatteryData.getLevel() <= this.batteryAlarmLevel) {
                    MessageBus.Companion.push(new BatteryMessage(lastBatteryData, this.batteryAlarmLevel, this.context.getString(R.string.battery_low)));
                } else {
                    MessageBus.Companion.removeById(BatteryMessage.Companion.getTypeId());
                }
            }
        }
    }

    @Override
    public void onCall() {
        String emergencyNumber = this.preferences.readString("EmergencyNumber");
        // A call is placed only when a number is stored and ExpertMode is off, with an unset
        // ExpertMode counting as off.
        if (emergencyNumber != null && !this.preferences.readBool("ExpertMode", false)) {
            CallService.Companion.placeCall(this.context, emergencyNumber);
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
    public final SensorRegistry getSensorRegistry() {
        return this.sensorRegistry;
    }

    @NotNull
    public final AlarmNotifier getAlarmNotifier() {
        return this.alarmNotifier;
    }

    @NotNull
    public final BluetoothDispatcher getBluetooth() {
        BluetoothDispatcher bluetooth = this.bluetooth;
        if (bluetooth != null) {
            return bluetooth;
        }
        // This helper throws, so the return below is never reached; calling the getter before
        // start fails here.
        Intrinsics.throwUninitializedPropertyAccessException("bluetooth");

        return null;
    }

    public final void setBluetooth(@NotNull BluetoothDispatcher bluetooth) {
        Intrinsics.checkNotNullParameter(bluetooth, "<set-?>");
        this.bluetooth = bluetooth;
    }

    @Nullable
    public final GatewayAlertReceiver getIntentReceiver() {
        return this.intentReceiver;
    }

    public final void setIntentReceiver(@Nullable GatewayAlertReceiver intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    @Nullable
    public final GatewayCallReceiver getCallReceiver() {
        return this.callReceiver;
    }

    public final void setCallReceiver(@Nullable GatewayCallReceiver callReceiver) {
        this.callReceiver = callReceiver;
    }

    @NotNull
    public final AlertMessageHandler getLed() {
        AlertMessageHandler led = this.led;
        if (led != null) {
            return led;
        }
        // Throws until start has called setLed.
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
    public final PositionManager getPositionManager() {
        PositionManager positionManager = this.positionManager;
        if (positionManager != null) {
            return positionManager;
        }

        // Throws until start has stored a started position manager.
        Intrinsics.throwUninitializedPropertyAccessException("positionManager");

        return null;
    }

    public final void setPositionManager(@NotNull PositionManager positionManager) {
        Intrinsics.checkNotNullParameter(positionManager, "<set-?>");
        this.positionManager = positionManager;
    }

    // Sets up listeners, receivers and hardware managers
    @Override
    public final void start() {
        this.alarmNotifier.start(this.context);
        // The LED handler must be set before the calls below, which read it through getLed and
        // would otherwise throw.
        this.setLed(AlertMessageHandler.Companion.create(this.context));
        // From here on, threshold changes reach onValueChanged.
        this.preferences.addListener("GatewayBatteryAlarmLevel", this);
        this.sensorRegistry.attach(this);
        this.sensorRegistry.attach(this.getLed());
        // The LED handler is attached to the sensor registry and also listens on the message bus
        // that onState and onValueChanged push to.
        MessageBus.Companion.addListener(this.getLed());
        this.batteryReceiver = new BatteryReceiver(this.sensorRegistry);
        BatteryReceiver batteryReceiver = this.batteryReceiver;
        // This branch is not taken, since the field was assigned on the line above.
        if (batteryReceiver == null) {
            Intrinsics.throwUninitializedPropertyAccessException("batteryReceiver");
            batteryReceiver = null;
        }

        batteryReceiver.start(this.context);
        this.setBluetooth(new BluetoothDispatcher(this.context));
        PositionManager positionManager = new PositionManager(this.context);
        // The manager is started before it is stored, so if start throws the field stays unset and
        // a later getPositionManager call throws.
        positionManager.start();
        this.setPositionManager(positionManager);
        GatewayAlertReceiver intentReceiver = new GatewayAlertReceiver();
        intentReceiver.register(this.context);
        this.setIntentReceiver(intentReceiver);
        GatewayCallReceiver callReceiver = new GatewayCallReceiver();
        callReceiver.register(this.context);
        // The call receiver is given this manager before it is stored in the field.
        callReceiver.addObserver(this);
        this.setCallReceiver(callReceiver);
    }

    // Tears down everything set up in start(), ignoring failures
    @Override
    public void release() {
        try {
            // getLed throws when start never ran; the catch then also skips the remaining detach
            // calls in this block.
            this.preferences.removeListener("GatewayBatteryAlarmLevel", this);
            this.sensorRegistry.detach(this);
            this.sensorRegistry.detach(this.getLed());
            MessageBus.Companion.removeListener(this.getLed());
        } catch (Exception e) {
        }

        try {
            // Stopping the battery receiver and clearing the registry share one try, so a failed
            // stop leaves the registry uncleared.
            BatteryReceiver batteryReceiver = this.batteryReceiver;
            if (batteryReceiver == null) {
                Intrinsics.throwUninitializedPropertyAccessException("batteryReceiver");
                batteryReceiver = null;
            }

            batteryReceiver.stop(this.context);
            this.sensorRegistry.clear();
        } catch (Exception e) {
        }

        // These three calls sit outside any try block, so an exception here propagates and skips
        // unregistering the intent receiver and call receiver below.
        this.getBluetooth().release();
        this.getPositionManager().release();
        this.alarmNotifier.stop();
        try {
            // Both receivers are handled through one IntentReceiver variable in one try, so a
            // failure unregistering the alert receiver skips the call receiver.
            IntentReceiver receiver = this.intentReceiver;
            if (receiver != null) {
                receiver.unregister(this.context);
            }

            receiver = this.callReceiver;
            if (receiver != null) {
                receiver.unregister(this.context);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Registers no listeners; those are added in start.
     */
    public SystemManager(@NotNull Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.context = ctx;
        // The store is created first because the threshold read below uses it.
        this.preferences = new PreferenceStore(this.context);
        // The threshold starts at the stored value, or 15 when none is stored. Later changes
        // arrive through onValueChanged once start has registered the listener.
        this.batteryAlarmLevel = this.preferences.readInt("GatewayBatteryAlarmLevel", 15);
        this.sensorRegistry = new SensorRegistry();
        this.alarmNotifier = new AlarmNotifier();
    }
}
