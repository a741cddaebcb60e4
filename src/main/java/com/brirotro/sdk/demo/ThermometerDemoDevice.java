/*
 * Supplies the reading of one thermometer measurement to the SporadicDemoDevice flow, which
 * publishes it 10000 after start.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.parameter.BodyTempParameter;
import com.brirotro.sdk.util5.DeviceUtils;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/** Simulated thermometer: one body temperature of 36.0..37.5 degrees a measurement. */
public final class ThermometerDemoDevice extends SporadicDemoDevice {

    public ThermometerDemoDevice(@NotNull String serial) {
        super(serial);
    }

    @NotNull
    @Override
    protected List<Parameter> measure() {
        String source = getInfo().getSource();
        // randomInt yields tenths of a degree and dividing by 10f gives a float, so 368 becomes
        // 36.8.
        return CollectionsKt.listOf(new BodyTempParameter(DeviceUtils.Companion.randomInt(360, 375) / 10f, source));
    }
}
