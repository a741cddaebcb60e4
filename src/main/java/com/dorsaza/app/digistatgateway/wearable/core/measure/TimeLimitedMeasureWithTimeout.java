/*
 * A Measure that limits how long a device measure may run. When a device reports that its measure
 * started, the DelayedTask built in the constructor is invoked and the device is remembered; when
 * the measure stops, the task is cancelled. If the task runs first, onTimeout reports error 408 to
 * the device, flushes it and stops it.
 */
package com.dorsaza.app.digistatgateway.wearable.core.measure;

import com.brirotro.sdk.core3.DelayedTask;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeLimitedMeasureWithTimeout extends Measure {

    @NotNull
    private final DelayedTask call;

    @Nullable
    private Device device;

    public TimeLimitedMeasureWithTimeout(int startType, int maxDurationSeconds) {
        super(startType);
        // Seconds become milliseconds with a long multiply, e.g. 90 gives 90000, and the long
        // literal keeps large values from overflowing int.
        call = new DelayedTask(maxDurationSeconds * 1000L, new ShutdownOnTimeout(this));
    }

    @NotNull
    public final DelayedTask getCall() {
        return call;
    }

    @Nullable
    public final Device getDevice() {
        return device;
    }

    public final void setDevice(@Nullable Device device) {
        this.device = device;
    }

    public final void onTimeout() {
        Device dev = device;
        if (dev != null) {
            dev.notifyOnDeviceMeasureError(408, "measure timeout");
            dev.flush();
            dev.stop();
        }
    }

    @Override
    public void onDeviceMeasureStarted(@NotNull Device dev) {
        call.invoke();
        this.device = dev;
        super.onDeviceMeasureStarted(dev);
    }

    @Override
    public void onDeviceMeasureStopped(@NotNull Device dev) {
        super.onDeviceMeasureStopped(dev);
        call.cancel();
    }
}
