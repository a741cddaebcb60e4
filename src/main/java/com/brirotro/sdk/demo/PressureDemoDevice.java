/*
 * Produces the readings of one blood-pressure measurement for the spot-check flow of
 * SporadicDemoDevice, whose delayed call publishes this list 10000 after start and then sends the
 * stop notification. Each call draws fresh values, so two measurements rarely match.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.parameter.BpDiastolicParameter;
import com.brirotro.sdk.parameter.BpSystolicParameter;
import com.brirotro.sdk.parameter.HrParameter;
import com.brirotro.sdk.util5.DeviceUtils;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/** Simulated blood-pressure monitor: systolic, diastolic and heart rate a measurement. */
public final class PressureDemoDevice extends SporadicDemoDevice {

    public PressureDemoDevice(@NotNull String serial) {
        super(serial);
    }

    @NotNull
    @Override
    protected List<Parameter> measure() {
        // All three readings share this one source, read once from the device info.
        String source = getInfo().getSource();
        return CollectionsKt.listOf(
                new BpSystolicParameter(DeviceUtils.Companion.randomInt(110, 140), source),
                new BpDiastolicParameter(DeviceUtils.Companion.randomInt(70, 90), source),
                new HrParameter(DeviceUtils.Companion.randomInt(60, 100), source));
    }
}
