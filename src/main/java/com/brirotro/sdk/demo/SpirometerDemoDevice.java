/*
 * Supplies the readings of one spirometer measurement to the SporadicDemoDevice flow, which
 * publishes them 10000 after start and then sends the stop notification.
 */
package com.brirotro.sdk.demo;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import com.brirotro.sdk.parameter.Fev1Parameter;
import com.brirotro.sdk.parameter.PefParameter;
import com.brirotro.sdk.util5.DeviceUtils;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/** Simulated spirometer: peak expiratory flow and FEV1 a measurement. */
public final class SpirometerDemoDevice extends SporadicDemoDevice {

    public SpirometerDemoDevice(@NotNull String serial) {
        super(serial);
    }

    @NotNull
    @Override
    protected List<Parameter> measure() {
        String source = getInfo().getSource();
        // PEF stays a whole number from randomInt, while FEV1 is drawn in hundredths and divided
        // by 100f, so 325 becomes 3.25.
        return CollectionsKt.listOf(
                new PefParameter(DeviceUtils.Companion.randomInt(400, 600), source),
                new Fev1Parameter(DeviceUtils.Companion.randomInt(250, 400) / 100f, source));
    }
}
