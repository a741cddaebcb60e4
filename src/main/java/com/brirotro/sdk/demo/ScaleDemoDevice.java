/*
 * Supplies the reading of one scale measurement to the SporadicDemoDevice flow, which publishes it
 * 10000 after start.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.parameter.WeightParameter;
import com.brirotro.sdk.util5.DeviceUtils;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/** Simulated scale: one weight of 60.0..90.0 kg a measurement. */
public final class ScaleDemoDevice extends SporadicDemoDevice {

    public ScaleDemoDevice(@NotNull String serial) {
        super(serial);
    }

    @NotNull
    @Override
    protected List<Parameter> measure() {
        String source = getInfo().getSource();
        // randomInt yields tenths of a kilogram and dividing by 10f turns them into a float, so
        // 735 becomes 73.5 kg.
        return CollectionsKt.listOf(new WeightParameter(DeviceUtils.Companion.randomInt(600, 900) / 10f, source));
    }
}
