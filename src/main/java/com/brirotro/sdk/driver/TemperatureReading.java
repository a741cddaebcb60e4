package com.brirotro.sdk.driver;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.vdireader.VDIType;

import org.jetbrains.annotations.NotNull;

/**
 * Class to represent the data of a temperature reading
 */
public final class TemperatureReading {
    /**
     * All fields are public final floats or an enum, so a reading never changes after construction
     * and the getters only mirror the fields.
     */
    public final float ambient;
    public final float temperature;
    @NotNull
    public final VDIType.TEMPERATURE_STATUS status;

    /**
     * Constructor.
     *
     * @param ambient            ambient temperature value
     * @param temperature        temperature value
     * @param temperatureStatus State of the temperature probe when reading took place
     */
    public TemperatureReading(float ambient, float temperature, @NotNull VDIType.TEMPERATURE_STATUS temperatureStatus) {
        // Rejects a null status here so that the @NotNull status field and getStatus always hold a
        // value.
        Intrinsics.checkNotNullParameter(temperatureStatus, "temperatureStatus");
        this.ambient = ambient;
        this.temperature = temperature;
        this.status = temperatureStatus;
    }

    /**
     * @return ambient value
     */
    public final float getAmbient() {
        return this.ambient;
    }

    /**
     * @return temperature value
     */
    public final float getTemperature() {
        return this.temperature;
    }

    /**
     * @return state of Temperature probe when reading took place
     */
    @NotNull
    public final VDIType.TEMPERATURE_STATUS getStatus() {
        return this.status;
    }

}
