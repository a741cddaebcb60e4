/*
 * Simulates a pulse oximeter. connect() schedules a one-off battery change after 1000 and then
 * connects. start() runs the 1000-period status call, and each tick sends a heart rate from 60 to
 * 100 and an SpO2 value from 94 to 99. stop() and disconnect() cancel that call, and no battery
 * discharge is simulated.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.RepeatingCall;
import kotlin.collections.CollectionsKt;
import com.brirotro.sdk.parameter.HrSpo2Parameter;
import com.brirotro.sdk.parameter.Spo2Parameter;
import com.brirotro.sdk.core3.SchedulerHolder;
import com.brirotro.sdk.util5.DeviceUtils;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class OximeterDemoDevice extends BaseDemoDevice {

    @NotNull
    public final RepeatingCall statusCall
            = new RepeatingCall(1000, () -> sendStatus(this));
    public OximeterDemoDevice(@NotNull String serial) {
        super(serial, "00:00:00:00");
    }

    public static final boolean sendStatus(OximeterDemoDevice device) {
        device.update(
                CollectionsKt.listOf(
                        new HrSpo2Parameter(
                                DeviceUtils.Companion.randomInt(60, 100),
                                device.getInfo().getSource()
                        ),
                        new Spo2Parameter(
                                DeviceUtils.Companion.randomInt(94, 99),
                                device.getInfo().getSource()
                        )
                )
        );
        return true;
    }
    /**
     * Sets one random level from 10 to 80 and notifies listeners, and it returns Unit.INSTANCE as
     * the scheduled callback's result. It runs only once per connect().
     */
    public static final Unit randomizeBattery(OximeterDemoDevice device) {
        device.setBattery(DeviceUtils.Companion.randomInt(10, 80));
        device.notifyOnDeviceStatusUpdate();
        return Unit.INSTANCE;
    }
    @NotNull
    public final RepeatingCall getStatusCall() {
        return this.statusCall;
    }

    @Override
    public void connect() {
        SchedulerHolder.Companion.executeAfter(1000L, () -> randomizeBattery(this));
        super.connect();
    }

    @Override
    public void disconnect() {
        // A failed cancel is swallowed so that super.disconnect() still runs.
        try {
            this.statusCall.cancel();
        } catch (Exception ignore) {
        }

        super.disconnect();
    }

    @Override
    public void start() {
        this.statusCall.invoke();
    }

    @Override
    public void stop() {
        // Cancelling happens before listeners hear of the stop, so no status tick follows the
        // notification.
        this.statusCall.cancel();
        this.notifyOnDeviceMeasureStopped();
    }
}
