/*
 * Checks one round trip for each of several other meter controls against FakeComm. Each test
 * asserts the payload a command method writes, then the reports that follow the device's answers.
 * Each control gets a connection callback that ignores states and a notify lambda that records the
 * action, sometimes with its JSON message, in reports. Since FakeComm keeps only payloads, the
 * first asserted byte is each family's command prefix and the second is the command.
 */
package com.ellelor.communication;

import static com.ellelor.communication.FakeComm.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.control.Bg1aControl;
import com.ellelor.communication.control.ECG3USBControl;
import com.ellelor.communication.control.Hs2Control;
import com.ellelor.communication.control.Hs2sControl;
import com.ellelor.communication.control.Hs2sProControl;
import com.ellelor.communication.control.Hs3Control;
import com.ellelor.communication.control.Po1Control;
import com.ellelor.communication.control.Pt3sbtControl;
import com.ellelor.communication.control.Pt3sbtProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherMetersTest {

  private static final String MAC = "004D32000009";
  private final Application app = RuntimeEnvironment.getApplication();
  private final FakeComm comm = new FakeComm();
  private final List<String> reports = new ArrayList<>();
  private final BaseCommCallback connection = (mac, type, status, errorId, extra) -> { };

  @Test
  public void hs3ReadsItsStoredWeighings() {
    Hs3Control hs3 = new Hs3Control("", comm, app, MAC, "HS3", connection, (m, t, a, msg) -> reports.add(a + " " + msg));
    hs3.getOfflineData();
    // The offline-data request is A8 40 followed by three zero bytes.
    assertArrayEquals(bytes(0xA8, 0x40, 0, 0, 0), comm.takeSent());
    comm.answer(0x40, bytes(1));
    // The last two bytes form 0x02EE = 750, which is reported as weight 75.
    comm.answer(0x46, bytes(24, 2, 3, 7, 15, 0x02, 0xEE));
    assertEquals(List.of("historical_data_hs {\"history\":[{\"date\":\"2024-02-03 07:15:00\",\"weight\":75}]}"), reports);
  }

  @Test
  public void po1ReportsItsBattery() {
    new Po1Control("", app, "", comm, MAC, "PO1", connection, (m, t, a, msg) -> reports.add(a + " " + msg)).getBattery();
    assertArrayEquals(bytes(0xA7, 0x20, 0, 0, 0), comm.takeSent());
    comm.answer(0x20, bytes(55));
    assertEquals(List.of("action_get_battery {\"battery\":55}"), reports);
  }

  @Test
  public void bg1aKeepsTheStripStatusOfItsDeviceInformation() {
    Bg1aControl bg1a = new Bg1aControl(app, comm, "", MAC, "BG1A", (m, t, a, msg) -> reports.add(a), connection);
    bg1a.getDeviceInfo();
    assertArrayEquals(bytes(0xA3, 0x21), comm.takeSent());
    comm.answer(0x21, bytes(2, 90));
    // The first content byte, 2, is kept as the strip status, and only the action is reported.
    assertEquals(2, bg1a.getStripStatus());
    assertEquals(List.of("action_get_device_info"), reports);
  }

  @Test
  public void hs2WeighsOnlineForTheUserInTheUnitGiven() {
    new Hs2Control("", app, comm, MAC, "HS2", connection, (m, t, a, msg) -> reports.add(a + " " + msg)).measureOnline(1, 7);
    // The two arguments, 1 and 7, appear as the last two payload bytes, after a fixed 1.
    assertArrayEquals(bytes(0xA6, 0x50, 1, 1, 7), comm.takeSent());
    comm.answer(0x51);
    // 0x0320 = 800 becomes weight 80; the ready answer 51 is reported first, with the message
    // null.
    comm.answer(0x52, bytes(0x03, 0x20));
    assertEquals(List.of("ready_measure_hs null", "online_result_hs {\"weight\":80}"), reports);
  }

  @Test
  public void pt3sbtSetsItsUnit() {
    new Pt3sbtControl("", app, "", comm, MAC, "PT3SBT", connection, (m, t, a, msg) -> reports.add(a))
        .setUnit(Pt3sbtProfile.PT3SBT_UNIT.Fahrenheit);
    // Fahrenheit is sent as the single byte 2.
    assertArrayEquals(bytes(0xAF, 0x26, 2), comm.takeSent());
    comm.answer(0x26);
    assertEquals(List.of("action_set_unit"), reports);
  }

  @Test
  public void ecg3ListsTheRecordingsItSynchronises() {
    new ECG3USBControl("ECG3USB", comm, app, MAC, "ECG3USB", connection, (m, t, a, msg) -> reports.add(a + " " + msg))
        .syncData();
    assertArrayEquals(bytes(0xAE, 0x85), comm.takeSent());
    // The answer content is text of semicolon-separated file names, which are split into the files
    // array.
    comm.answer(0x85, "0101.ecg;0102.ecg".getBytes());
    assertEquals(List.of("action_sync_offline_data {\"files\":[\"0101.ecg\",\"0102.ecg\"]}"), reports);
  }

  @Test
  public void hs2sCountsTheStoredWeighingsOfAUser() {
    new Hs2sControl(app, comm, "HS2S", MAC, "HS2S", (m, t, a, msg) -> reports.add(a + " " + msg), connection)
        .getOfflineDataCount("anna");
    byte[] request = comm.takeSent();
    // The user name's bytes follow the command. The request is 20 bytes in all, longer than the
    // six bytes checked.
    assertArrayEquals(bytes(0xB1, 0x66, 'a', 'n', 'n', 'a'), FakeComm.range(request, 0, 6));
    assertEquals(20, request.length);
    comm.answer(0x66, bytes(3));
    assertEquals(List.of("action_history_data_num {\"count\":3}"), reports);
  }

  @Test
  public void hs2sProSetsItsPowerSavingMode() {
    new Hs2sProControl(app, comm, "", MAC, "HS2S Pro", (m, t, a, msg) -> reports.add(a), connection).setPowerSavingMode(1);
    // Mode 1 is sent as its own byte, and the action reported is action_set_broadcast.
    assertArrayEquals(bytes(0xB2, 0x72, 1), comm.takeSent());
    comm.answer(0x72);
    assertEquals(List.of("action_set_broadcast"), reports);
  }
}
