/*
 * Simulates a monitoring device that produces vital signs without any hardware. start() draws a
 * starting battery level from 90 to 99, starts the inherited battery call and then the 1000-period
 * measure call. Each measure tick runs sendMeasurements, which reads the three RangeConfig fields,
 * builds five parameters and hands them to update(). stop() cancels only the measure call, so the
 * battery keeps ticking until disconnect() cancels both calls.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.RepeatingCall;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import kotlin.collections.CollectionsKt;
import com.brirotro.sdk.parameter.HrParameter;
import com.brirotro.sdk.parameter.HrvParameter;
import com.brirotro.sdk.parameter.IpiParameter;
import com.brirotro.sdk.parameter.RrParameter;
import com.brirotro.sdk.parameter.Spo2Parameter;
import com.brirotro.sdk.util5.DeviceUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class OfflineDemoDevice extends BatteryDevice {

    @NotNull
    public final RepeatingCall measureCall = new RepeatingCall(1000, () -> sendMeasurements(this));

    /**
     * Counts sendMeasurements calls and picks the dirty half-minute; no shown code resets it, so
     * stop() and start() continue the same cycle.
     */
    public long tickCount;

    @NotNull
    public RangeConfig heartRate = new RangeConfig(65, 105, 1, 120 * 1000, false);

    @NotNull
    public RangeConfig respiration = new RangeConfig(12, 20, 1, 600 * 1000, false);

    @NotNull
    public RangeConfig spo2 = new RangeConfig(95, 99, 1, 600 * 1000, false);

    public OfflineDemoDevice(@NotNull String serial) {
        super(serial);
    }

    public static final boolean sendMeasurements(OfflineDemoDevice device) {
        // Read once so that the heart-rate parameter and the inter-pulse interval derived below
        // use the same value.
        int hr = device.heartRate.nextValue();

        // in the second half of every minute the values are sent as dirty and one minute old
        boolean dirty = device.tickCount++ % 60 >= 30;

        // The interval is 60000 divided by the heart rate, plus or minus 100. For example, hr 75
        // gives 800, so the value is drawn from 700 to 900. Heart-rate variability is random and
        // independent of hr.
        List<Parameter> params = CollectionsKt.listOf(
                new HrParameter(hr, device.getInfo().getSource()),
                new RrParameter(device.respiration.nextValue(), device.getInfo().getSource()),
                new Spo2Parameter(device.spo2.nextValue(), device.getInfo().getSource()),
                new IpiParameter(
                        DeviceUtils.Companion.randomInt(60 * 1000 / hr - 100, 60 * 1000 / hr + 100),
                        device.getInfo().getSource()
                ),
                new HrvParameter(
                        DeviceUtils.Companion.randomInt(50, 70),
                        device.getInfo().getSource()
                )
        );

        for (Parameter param : params) {
            if (dirty) {
                param.setDirty(true);
                // Marked parameters are moved back by 60000 from their own timestamps. Ticks 30 to
                // 59 of each 60 are affected, and ticks 0 to 29 pass unchanged.
                param.setTimestamp(param.getTimestamp() - 60 * 1000);
            }
        }

        device.update(params);
        return true;
    }
    @NotNull
    public final RangeConfig getHeartRate() {
        return this.heartRate;
    }

    /**
     * A replaced RangeConfig takes effect on the next measure tick, because sendMeasurements reads
     * the field each time.
     */
    public final void setHeartRate(@NotNull RangeConfig heartRate) {
        this.heartRate = heartRate;
    }

    @NotNull
    public final RepeatingCall getMeasureCall() {
        return this.measureCall;
    }

    @NotNull
    public final RangeConfig getRespiration() {
        return this.respiration;
    }

    public final void setRespiration(@NotNull RangeConfig respiration) {
        this.respiration = respiration;
    }

    @NotNull
    public final RangeConfig getSpo2() {
        return this.spo2;
    }

    public final void setSpo2(@NotNull RangeConfig spo2) {
        this.spo2 = spo2;
    }

    @Override
    public void disconnect() {
        // Each cancel has its own try, so a failure in one still lets the other cancel and
        // super.disconnect() run.
        try { measureCall.cancel();    } catch (Exception ignore) {}
        try { getBatteryCall().cancel(); } catch (Exception ignore) {}
        super.disconnect();
    }

    @Override
    public void start() {
        // The battery is set before its call starts, so the first battery tick steps from the
        // random level.
        setBattery(DeviceUtils.Companion.randomInt(90, 99));
        getBatteryCall().invoke();

        // Listeners hear that measuring started before the first measurement is sent.
        notifyOnDeviceMeasureStarted();
        measureCall.invoke();
    }

    @Override
    public void stop() {
        measureCall.cancel();
        notifyOnDeviceMeasureStopped();
    }
}
