package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.RepeatingCall;

import org.jetbrains.annotations.NotNull;

/**
 * Base for demo devices whose battery moves by one step per batteryCall tick, with a period of
 * 120000.
 */
public abstract class BatteryDevice extends BaseDemoDevice {
    @NotNull
    public final RepeatingCall batteryCall = new RepeatingCall(
            120000, () -> tickBattery(this)
    );

    public BatteryDevice(@NotNull String serial) {
        super(serial, "00:00:00:00");
    }
    /**
     * Discharging flips to charging once the battery is at or below the alarm level, and
     * charging stops only at exactly 100. For example, with alarm level 20 and a battery at 21,
     * the next tick gives 20 and starts charging, and the tick after that gives 21. Listeners are
     * notified before the charging flag changes.
     */
    public static final boolean tickBattery(BatteryDevice device) {
        if (device.isCharging()) {
            device.setBattery(device.getBattery() + 1);
        } else {
            device.setBattery(device.getBattery() - 1);
        }

        device.notifyOnDeviceStatusUpdate();

        if (device.getBattery() <= device.getBatteryAlarmLevel()) {
            device.setCharging(true);
        }

        if (device.getBattery() == 100) {
            device.setCharging(false);
        }

        return true;
    }
    @NotNull
    public final RepeatingCall getBatteryCall() {
        return this.batteryCall;
    }
}
