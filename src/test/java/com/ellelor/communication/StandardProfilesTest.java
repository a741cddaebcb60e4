/*
 * Checks the controls for the standard glucose, weight-scale and pulse-oximeter GATT profiles.
 * Each control is fed one characteristic value through FakeComm and must make one GATT request and
 * one report. Report callbacks and connection states go into the same reports list, so each
 * expected list also fixes their order.
 */
package com.ellelor.communication;

import static com.ellelor.communication.FakeComm.bytes;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.control.BgControl;
import com.ellelor.communication.control.HsControl;
import com.ellelor.communication.control.PoControl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandardProfilesTest {

  private static final String MAC = "004D3200000C";
  private final Application app = RuntimeEnvironment.getApplication();
  private final FakeComm comm = new FakeComm();
  private final List<String> reports = new ArrayList<>();
  private final BaseCommCallback connection = (mac, type, status, errorId, extra) -> reports.add("state " + status);

  @Test
  public void aGlucoseMeasurementIsReportedInMgPerDl() {
    // init reports connected state 1 first. getRecord then writes the Record Access Control Point,
    // 2a52, and the 2a18 value is turned into mg/dL: 0.00104 kg/L times 100000 gives 104.
    BgControl bg = new BgControl(app, comm, null, "", MAC, "CBG", (m, t, a, msg) -> reports.add(a + " " + msg), connection);
    bg.init();
    bg.getRecord();
    // flags: concentration present in kg/L; sequence 1; 2024-05-06 07:08:09; 0.00104 kg/L (104 x 10^-5)
    comm.characteristic("2a18", bytes(0x02, 1, 0, 0xE8, 0x07, 5, 6, 7, 8, 9, 104, 0xB0, 0x11));
    assertEquals(List.of("write 2a52"), comm.requests);
    assertEquals(List.of("state 1",
        "action_measurement_result {\"sequence\":1,\"time\":\"2024-05-06 07:08:09\",\"result_value\":104,\"unit\":\"mg\\/dL\"}"),
        reports);
  }

  @Test
  public void aWeighingIsReportedInKilograms() {
    HsControl hs = new HsControl(app, comm, null, "", MAC, "CHS", (m, t, a, msg) -> reports.add(a + " " + msg), connection);
    hs.getMeasurement();
    // The weight 0x3A98 is 15000 in little-endian order. At the Weight Scale profile's 0.005 kg
    // resolution that is 75 kg, and flags 0 select SI units.
    comm.characteristic("2a9d", bytes(0x00, 0x98, 0x3A));
    assertEquals(List.of("read 2a9d"), comm.requests);
    assertEquals(List.of("com.msg.chs.measurement {\"weight\":75,\"unit\":\"kg\"}"), reports);
  }

  @Test
  public void aSpotCheckCarriesSpo2AndPulse() {
    PoControl po = new PoControl(app, comm, null, "", MAC, "CPO", (m, t, a, msg) -> reports.add(a + " " + msg), connection);
    po.getSpotCheck();
    // After a zero flags byte, SpO2 97 and pulse 72 each come as a two-byte SFLOAT with exponent
    // 0. getSpotCheck reads 2a5e directly.
    comm.characteristic("2a5e", bytes(0x00, 97, 0x00, 72, 0x00));
    assertEquals(List.of("read 2a5e"), comm.requests);
    assertEquals(List.of("spot_check_cpo {\"spo2\":97,\"pulse\":72}"), reports);
  }
}
