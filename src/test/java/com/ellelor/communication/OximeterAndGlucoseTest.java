/*
 * Drives three device controls (PO3, BG5S, BG5) against a FakeComm and checks what they report.
 * Each control is given toManager, so its reports go through the iHealthDevicesManager singleton
 * to the client registered before each test. That client appends "action message" to reports, and
 * lastReport checks and parses the newest entry. Each test sends a command, checks the bytes the
 * control wrote, answers through the fake, and reads the result from the report that answer
 * produced.
 */
package com.ellelor.communication;

import static com.ellelor.communication.FakeComm.bytes;
import static com.ellelor.communication.FakeComm.range;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.control.Bg5Control;
import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.communication.control.Po3Control;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OximeterAndGlucoseTest {

  private static final String MAC = "004D32000001";
  private final Application app = RuntimeEnvironment.getApplication();
  private final FakeComm comm = new FakeComm();
  private final List<String> reports = new ArrayList<>();
  /**
   * Reports from a control are handed to the manager's notifyDevice, which is how they reach the
   * client registered in registerClient.
   */
  private final InsCallback toManager = iHealthDevicesManager.getInstance()::notifyDevice;
  /**
   * Connection-state changes are ignored; these tests look only at device notifications.
   */
  private final BaseCommCallback connection = (mac, type, status, errorId, extra) -> { };
  private int client;

  @Before
  public void registerClient() {
    // The manager is a singleton shared by every test, so the handle is kept and the client is
    // removed again in unregisterClient; otherwise clients from earlier tests would keep filling
    // their own lists.
    client = iHealthDevicesManager.getInstance().registerClientCallback(new iHealthDevicesCallback() {
      @Override public void onDeviceNotify(String mac, String type, String action, String message) {
        reports.add(action + " " + message);
      }
    });
  }

  @After
  public void unregisterClient() {
    iHealthDevicesManager.getInstance().unRegisterClientCallback(client);
  }

  /**
   * Splits the newest report after the action and the space that follows it. The assertion fails,
   * printing the report, when the newest report is for another action; the rest is parsed as JSON.
   * An empty reports list makes get(-1) throw.
   */
  private JSONObject lastReport(String action) throws Exception {
    String last = reports.get(reports.size() - 1);
    assertTrue(last, last.startsWith(action + " "));
    return new JSONObject(last.substring(action.length() + 1));
  }

  @Test
  public void po3MeasuresAndReportsTheResult() throws Exception {
    Po3Control po3 = new Po3Control("", app, "", comm, MAC, "PO3", connection, toManager);
    po3.startMeasure();
    // Only the first two bytes of what startMeasure sent are checked.
    assertArrayEquals(bytes(0xAC, 0xA5), range(comm.takeSent(), 0, 2));
    // 0xA5 answers the start command, and the 0xA7 answer that follows carries the result. 97 and
    // 72 come back as bloodoxygen and heartrate, 35 as a pi of 3.5 (35 / 10), and the three bytes
    // 10, 20 and 30 as a pulseWave of three entries.
    comm.answer(0xA5);
    comm.answer(0xA7, bytes(97, 72, 35, 10, 20, 30));
    JSONObject result = lastReport("resultData_po");
    assertEquals(97, result.getInt("bloodoxygen"));
    assertEquals(72, result.getInt("heartrate"));
    assertEquals(3.5, result.getDouble("pi"), 0.001);
    assertEquals(3, result.getJSONArray("pulseWave").length());
  }

  @Test
  public void bg5sReadsItsStoredResultsAndReportsAMeasurement() throws Exception {
    Bg5sControl bg5s = new Bg5sControl(app, comm, "", MAC, "BG5S", toManager, connection, false);
    bg5s.getOfflineData();
    assertArrayEquals(bytes(0xA4, 0x50, 1), comm.takeSent());
    // The stored-record answer; the asserted value 110 and time are read from the first entry of
    // offline_data in the report it produces.
    comm.answer(0x50, bytes(90, 0, 12, 1, 24, 6, 1, 7, 45, 0, 110, 1));
    JSONObject stored = lastReport("action_get_offline_data").getJSONArray("offline_data").getJSONObject(0);
    assertEquals(110, stored.getInt("data_value"));
    assertEquals("2024-06-01 07:45:00", stored.getString("data_measure_time"));

    // A measurement is started once the stored data has been read. 0x58 is answered before 0x5C,
    // whose content 0, 98 comes back as a result_value of 98.
    bg5s.startMeasure(1);
    comm.answer(0x58);
    comm.answer(0x5C, bytes(0, 98));
    assertEquals(98, lastReport("action_result").getInt("result_value"));
  }

  @Test
  public void bg5ReportsItsBatteryAndMeasurement() throws Exception {
    Bg5Control bg5 = new Bg5Control(app, comm, "BG5", MAC, connection, toManager);
    // getBattery returns -1 at once; the level arrives only as the action_battery report made when
    // the 0x20 answer comes in, 64 here.
    assertEquals(-1, bg5.getBattery());
    comm.answer(0x20, bytes(64));
    assertEquals(64, lastReport("action_battery").getInt("battery"));
    // Takes the battery request out of what was sent, so the next comparison sees the measure
    // command alone.
    comm.takeSent();
    bg5.startMeasure(1);
    assertArrayEquals(bytes(0xA5, 0x30, 1), comm.takeSent());
    comm.answer(0x35, bytes(0, 104));
    assertEquals(104, lastReport("action_measurement_result").getInt("result_value"));
  }
}
