/*
 * Checks that CheckmeDevice turns one oximeter result map into stored parameters. SpO2 is stored
 * with the map's time as its timestamp, a pulse of 0xFF yields no HR entry, and the battery level
 * is copied across; the device also ends up selected.
 */
package com.brirotro.sdk.checkme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.model.Device;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckmeDeviceTest {

    @Test
    public void anOximeterReadingBecomesSpo2PulseAndBatteryAndAnInvalidPulseIsLeftOut() {
        CheckmeDevice device = new CheckmeDevice(new Device("AA:BB:CC:DD:EE:02", "O2 1234", -55));
        Map<String, Object> result = new HashMap<>();
        result.put("spo2", 97);
        // 0xFF marks an unreadable pulse, which is why HR is asserted absent below.
        result.put("pr", 0xFF);
        result.put("battery", 80);
        result.put("chargingStatus", 1);
        result.put("time", 1_700_000_000_000L);
        device.onReceiveData(device.getDevice(), result);

        assertEquals(97, device.getParams().get(ParamName.SPO2).getValue());
        assertEquals(1_700_000_000_000L, device.getParams().get(ParamName.SPO2).getTimestamp());
        assertNull(device.getParams().get(ParamName.HR));
        assertEquals(80, device.getBattery());
        assertTrue(device.isSelected());
    }
}
