/*
 * Exercises the A1 command protocol of several blood-pressure controls against FakeComm. Each test
 * calls a control method, checks the payload it writes, feeds back device answers and inspects
 * what reaches the client. Reports travel from a control through toManager into the shared
 * iHealthDevicesManager singleton. The singleton hands them to the client callback registered
 * before each test, which records them in reports as the action followed by JSON. Connection
 * states go through the connection callback into states. The BP5S test also plays the monitor's
 * side of an XXTEA challenge-response handshake.
 */
package com.ellelor.communication;

import static com.ellelor.communication.FakeComm.bytes;
import static com.ellelor.communication.FakeComm.range;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.control.Bp550BTControl;
import com.ellelor.communication.control.Bp5Control;
import com.ellelor.communication.control.Bp5sControl;
import com.ellelor.communication.control.Bp723Control;
import com.ellelor.communication.control.UpDeviceControl;
import com.ellelor.communication.ins.InsCallback;
import org.xxtea.XXTEA;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A1BloodPressureTest {

  private static final String MAC = "8CDE52000001";
  private final Application app = RuntimeEnvironment.getApplication();
  private final FakeComm comm = new FakeComm();
  private final List<String> reports = new ArrayList<>();
  private final List<Integer> states = new ArrayList<>();
  /**
   * Hands each control's notifications to the singleton manager, so they reach the client the same
   * way real reports do.
   */
  private final InsCallback toManager = iHealthDevicesManager.getInstance()::notifyDevice;
  private final BaseCommCallback connection = (mac, type, status, errorId, extra) -> states.add(status);
  /**
   * Registration id, needed to unregister, because the manager singleton outlives each test
   * instance.
   */
  private int client;

  @Before
  public void registerClient() {
    client = iHealthDevicesManager.getInstance().registerClientCallback(new iHealthDevicesCallback() {
      @Override public void onDeviceNotify(String mac, String type, String action, String message) {
        reports.add(action + " " + message);
      }
    });
  }

  /**
   * Without this, callbacks from earlier tests would stay on the singleton and keep writing to
   * their own lists.
   */
  @After
  public void unregisterClient() {
    iHealthDevicesManager.getInstance().unRegisterClientCallback(client);
  }

  /**
   * Takes only the newest report, asserts its action prefix, and parses the text after the
   * separating space as JSON.
   */
  private JSONObject lastReport(String action) throws Exception {
    String last = reports.get(reports.size() - 1);
    assertTrue(last, last.startsWith(action + " "));
    return new JSONObject(last.substring(action.length() + 1));
  }

  @Test
  public void bp5sIsConnectedOnceItAnswersTheChallengeThenReportsItsBattery() throws Exception {
    Bp5sControl bp5s = new Bp5sControl(app, comm, "BP5S", MAC, "BP5S", connection, toManager);
    bp5s.init();
    // init() writes the challenge: A1 FA, then 16 bytes kept as r1.
    byte[] challenge = comm.takeSent();
    assertArrayEquals(bytes(0xA1, 0xFA), range(challenge, 0, 2));
    byte[] r1 = range(challenge, 2, 18);

    // The test plays the monitor. It picks k and r2 as fixed fills and derives kk from k with
    // XXTEA. Its answer is 52 bytes: r2 (16), the first 20 bytes of r1 encrypted under kk (20),
    // and k (16).
    byte[] k = new byte[16];
    Arrays.fill(k, (byte) 5);
    byte[] kk = XXTEA.encrypt(k, new byte[16]);
    byte[] r2 = new byte[16];
    Arrays.fill(r2, (byte) 9);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    reply.write(r2, 0, 16);
    reply.write(XXTEA.encrypt(r1, kk), 0, 20);
    reply.write(k, 0, 16);
    comm.answer(0xFB, reply.toByteArray());
    // After a correct answer the control replies A1 FC with r2 encrypted under the same kk, which
    // shows it recovered kk from k.
    byte[] response = comm.takeSent();
    assertArrayEquals(bytes(0xA1, 0xFC), range(response, 0, 2));
    assertArrayEquals(XXTEA.encrypt(r2, kk), range(response, 2, 22));
    // The monitor's FD acknowledgment completes the handshake, and only then is status 1 reported.
    comm.answer(0xFD);
    assertEquals(List.of(1), states);

    bp5s.getBattery();
    assertArrayEquals(bytes(0xA1, 0x20), range(comm.takeSent(), 0, 2));
    // A battery answer of 80 surfaces as battery_bp with battery 80.
    comm.answer(0x20, bytes(80));
    assertEquals(80, lastReport("battery_bp").getInt("battery"));
  }

  @Test
  public void aWrongChallengeAnswerDisconnectsTheMonitor() {
    new Bp5sControl(app, comm, "BP5S", MAC, "BP5S", connection, toManager).init();
    // 52 zero bytes match the length of a real answer but fail verification, so status 3 is
    // reported and the link is dropped.
    comm.answer(0xFB, new byte[52]);
    assertEquals(List.of(3), states);
    assertTrue(comm.disconnected);
  }

  @Test
  public void bp5MeasuresZeroesAndReportsTheResult() throws Exception {
    Bp5Control bp5 = new Bp5Control(app, comm, "BP5", MAC, connection, toManager);
    bp5.startMeasure();
    assertArrayEquals(bytes(0xA1, 0x30), range(comm.takeSent(), 0, 2));
    // Answers 31 and 32 come before the result; the first report recorded is zoreing_bp.
    comm.answer(0x31);
    comm.answer(0x32);
    // Result bytes: 121 systolic, 79 diastolic, 64 pulse, and a final 1 read as arrhythmia true.
    comm.answer(0x35, bytes(121, 79, 64, 1));
    JSONObject result = lastReport("online_result_bp");
    assertEquals(121, result.getInt("sys"));
    assertEquals(79, result.getInt("dia"));
    assertEquals(64, result.getInt("heartRate"));
    assertTrue(result.getBoolean("arrhythmia"));
    assertTrue(reports.get(0).startsWith("zoreing_bp"));
  }

  @Test
  public void kn550btReadsItsStoredRecords() throws Exception {
    Bp550BTControl kn550 = new Bp550BTControl(app, comm, "KN-550BT", MAC, "", connection, toManager);
    kn550.getOfflineData();
    assertArrayEquals(bytes(0xA1, 0x40), range(comm.takeSent(), 0, 2));
    // After the count answer, the control requests the records with A1 46 without another call
    // from the test.
    comm.answer(0x40, bytes(0, 1));
    assertArrayEquals(bytes(0xA1, 0x46), range(comm.takeSent(), 0, 2));
    // a record of 2024-03-05 08:30: sys offset 40 over dia 80, pulse 70, irregular beat
    comm.answer(0x46, bytes(0, 0, 0x80 | 24, 3, 5, 8, 30, 40, 80, 70, 0, 0));
    // The reported systolic is the offset plus the diastolic, 40 + 80 = 120, and the high bit set
    // in the third byte yields arrhythmia true.
    JSONObject record = lastReport("historicaldata_bp").getJSONArray("data").getJSONObject(0);
    assertEquals("2024-03-05 08:30:00", record.getString("time"));
    assertEquals(120, record.getInt("sys"));
    assertEquals(80, record.getInt("dia"));
    assertTrue(record.getBoolean("arrhythmia"));
  }

  @Test
  public void kd723CountsItsMemoryAndTimesOutWithoutAnswer() throws Exception {
    Bp723Control kd723 = new Bp723Control(app, comm, "KD-723", MAC, "KD-723", toManager, connection);
    kd723.getMemoryCount();
    // This command is exactly three bytes, A1 40 00, with nothing after it.
    assertArrayEquals(bytes(0xA1, 0x40, 0), comm.takeSent());
    // The count is big-endian: 0x01 * 256 + 0x2C = 256 + 44 = 300.
    comm.answer(0x40, bytes(0x01, 0x2C));
    assertEquals(300, lastReport("action_get_memory_count").getInt("memoryCount"));

    // Left unanswered; five seconds of main-looper time are enough for the control to report
    // action_communication_timeout.
    kd723.getMemoryCount();
    shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    assertTrue(reports.get(reports.size() - 1).startsWith("action_communication_timeout"));
  }

  @Test
  public void aMonitorBeingUpgradedStopsTheUpgradeInsteadOfDisconnecting() {
    Bp5sControl bp5s = new Bp5sControl(app, comm, "BP5S", MAC, "BP5S", connection, toManager);
    UpDeviceControl upgrade = bp5s.getUpDeviceControl();
    List<String> identities = new ArrayList<>();
    // judgeUpgrade hands the monitor's MAC to the callback exactly once.
    upgrade.judgeUpgrade((mac, idps) -> identities.add(mac));
    assertEquals(List.of(MAC), identities);

    // While an upgrade is marked, disconnect() only clears the mark; the second call then really
    // disconnects.
    upgrade.setCurrentState(true);
    assertTrue(upgrade.isUpgradeState());
    bp5s.disconnect();
    assertFalse(comm.disconnected);
    assertFalse(upgrade.isUpgradeState());
    bp5s.disconnect();
    assertTrue(comm.disconnected);
  }
}
