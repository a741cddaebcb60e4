/*
 * Checks a session's temperature handling. After a first reading of 25 °C, a raw 25.0 converts to
 * 25.28. Four readings rising above 30 °C, 4 s apart, then set the sensor status to WARMUP.
 */
package com.brirotro.sdk.core2;

import static org.junit.Assert.assertEquals;

import com.brirotro.vdireader.VDIType;

import org.junit.Test;

public class DeviceSessionTest {

    @Test
    public void offBodyReadingsGetTheCompensationAndFourRisesStartTheWarmup() {
        long t = 1_700_000_000_000L;
        DeviceSession session = new DeviceSession("00:11:22:33:44:55", "T1", t);
        session.updateTemperature(25.0f, t);
        assertEquals(25.28f, session.convertRawTemperature(25.0f), 0.001f);

        // Ambient stays below 30 °C, so four rising readings mark the patch as worn.
        float[] rising = {30.1f, 30.4f, 30.9f, 31.2f};
        for (int i = 0; i < rising.length; i++) {
            // Readings are stamped 4, 8, 12 and 16 seconds after the first.
            session.updateTemperature(rising[i], t + (i + 1) * 4000L);
        }
        assertEquals(VDIType.TEMPERATURE_STATUS.WARMUP, session.getSensorStatus());
    }
}
