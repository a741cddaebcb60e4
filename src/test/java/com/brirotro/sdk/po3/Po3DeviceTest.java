/*
 * Drives a Po3Device through handleAction with action names and JSON strings, and checks the
 * parameters and battery level it exposes. Live readings count only once the status is SAMPLING. A
 * second live reading sent straight after the first does not replace it, but a result reading
 * does. A reading without dataID yields no parameter, and a battery message without its field
 * leaves the battery at -1.
 */
package com.brirotro.sdk.po3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Po3DeviceTest {

    /**
     * Builds one reading with the given SpO2 and heart rate; pi and the pulse wave stay fixed.
     */
    private static String reading(int spo2, int hr) {
        return "{\"dataID\":\"1\",\"bloodoxygen\":" + spo2 + ",\"heartrate\":" + hr + ",\"pi\":1.5,\"pulseWave\":[1,2,3,4]}";
    }

    @Test
    public void readingsBecomeSpo2AndPulseRateAtMostOncePerSecondWhileStarted() {
        Po3Device dev = new Po3Device("AA:BB:CC:DD:EE:03", 0);

        dev.handleAction("liveData_po", reading(97, 70));
        assertNull(dev.getParams().get(ParamName.SPO2));

        dev.setStatus(Device.Status.SAMPLING);
        dev.handleAction("liveData_po", reading(97, 70));
        // This reading arrives at once after the previous one and is not taken, so SpO2 stays 97
        // and the pulse rate stays 70.
        dev.handleAction("liveData_po", reading(90, 80));
        assertEquals(97, dev.getParams().get(ParamName.SPO2).getValue());
        assertEquals(70, dev.getParams().get(ParamName.HR_SPO2).getValue());

        dev.handleAction("resultData_po", reading(95, 72));
        assertEquals(95, dev.getParams().get(ParamName.SPO2).getValue());

        dev.handleAction("battery_po", "{\"battery\":55}");
        assertEquals(55, dev.getBattery());
    }

    @Test
    public void aReadingWithAMissingFieldGivesNothing() {
        Po3Device dev = new Po3Device("AA:BB:CC:DD:EE:03", 0);
        // This reading has no dataID field.
        dev.handleAction("resultData_po", "{\"bloodoxygen\":97,\"heartrate\":70,\"pi\":1.5,\"pulseWave\":[]}");
        assertNull(dev.getParams().get(ParamName.SPO2));

        dev.handleAction("battery_po", "{}");
        assertEquals(-1, dev.getBattery());
    }
}
