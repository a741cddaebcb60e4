/*
 * Feeds JSON actions to a BP5 device and checks which of them set its pressure, heart rate and
 * battery.
 */
package com.brirotro.sdk.ihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Bp5DeviceTest {
  @Test
  public void resultWhileSamplingAndTheNewestHistoryRecordBecomePressure() {
    Bp5Device dev = new Bp5Device("BP5", "AABBCCDDEE40", 0);
    dev.handleAction("online_result_bp", "{\"sys\":120,\"dia\":80,\"heartRate\":66}");
    // An online result is ignored while the device is not sampling.
    assertNull(dev.getParams().get(ParamName.BP_SYSTOLIC));

    dev.setStatus(Device.Status.SAMPLING);
    dev.handleAction("online_result_bp", "{\"sys\":120,\"dia\":80,\"heartRate\":66}");
    assertEquals(120, dev.getParams().get(ParamName.BP_SYSTOLIC).getValue());

    // Of the two history records, the last in the data array, 125/82 with heart rate 68, becomes
    // the current reading.
    dev.handleAction("historicaldata_bp",
        "{\"data\":[{\"sys\":130,\"dia\":85,\"heartRate\":70},{\"sys\":125,\"dia\":82,\"heartRate\":68}]}");
    assertEquals(125, dev.getParams().get(ParamName.BP_SYSTOLIC).getValue());
    assertEquals(82, dev.getParams().get(ParamName.BP_DIASTOLIC).getValue());
    assertEquals(68, dev.getParams().get(ParamName.HR).getValue());

    // The battery action reads its level from the battery field of the JSON.
    dev.handleAction("battery_bp", "{\"battery\":77}");
    assertEquals(77, dev.getBattery());
  }
}
