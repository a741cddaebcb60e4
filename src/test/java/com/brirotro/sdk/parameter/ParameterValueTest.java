/*
 * Pins the text each parameter type sends as its value, and the range check of the SpO2 parameter
 * at the bounds 50, 51, 100 and 101.
 */
package com.brirotro.sdk.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class ParameterValueTest {

    @Test
    public void valuesAreSentAsTheTextsTheServerReads() {
        // 37.75 must become 37.8 and 72.25 must become 72.2, which fixes one decimal place and the
        // rounding that gives those two results. Latitude keeps six decimals, RRI values are
        // joined with semicolons and waveform samples with commas.
        assertEquals("37.8", new BodyTempParameter(37.75f, "PO3").getValueText());
        assertEquals("72.2", new WeightParameter(72.25f, "R813").getValueText());
        assertEquals("45.500000", new LatitudeParameter(45.5, "GW").getValueText());
        assertEquals("800;810", new RriArrayParameter(List.of(800, 810), "VV330").getValueText());
        WaveformParameter wave = new WaveformParameter(new int[]{1, -2, 3}, 250, 16, 1000L, 2000L, "HC03");
        assertEquals("1,-2,3", wave.getValueText());
        assertTrue(wave.hasSamples());
        // An empty sample array reports no samples.
        assertFalse(new WaveformParameter(new int[0], 250, 16, 1000L, 2000L, "HC03").hasSamples());
    }

    @Test
    public void spo2IsSupportedFrom51To100() {
        assertFalse(new Spo2Parameter(50, "PO3").isSupported());
        assertTrue(new Spo2Parameter(51, "PO3").isSupported());
        assertTrue(new Spo2Parameter(100, "PO3").isSupported());
        assertFalse(new Spo2Parameter(101, "PO3").isSupported());
    }
}
