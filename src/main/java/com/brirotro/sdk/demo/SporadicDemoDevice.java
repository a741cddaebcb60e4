package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.common.DelayedCall;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Simulated spot-check device: a measurement publishes the readings of {@link #measure()} 10000
 * after start(), followed by a stop notification.
 */
public abstract class SporadicDemoDevice extends BaseDemoDevice {

    @NotNull
    public final DelayedCall stopCall = new DelayedCall(10000L, () -> {
        update(measure());
        notifyOnDeviceMeasureStopped();
        return kotlin.Unit.INSTANCE;
    });

    public SporadicDemoDevice(@NotNull String serial) {
        super(serial, "00:00:00:00");
    }

    /** The readings of one measurement. */
    @NotNull
    protected abstract List<Parameter> measure();

    @Override
    public void start() {
        stopCall.invoke();
    }

    @Override
    public void stop() {
        stopCall.cancel();
        notifyOnDeviceMeasureStopped();
    }

    @Override
    public void disconnect() {
        stopCall.cancel();
        super.disconnect();
    }
}
