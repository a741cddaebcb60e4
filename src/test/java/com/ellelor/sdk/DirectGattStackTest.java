/*
 * Exercises the sdk's direct GATT stack with FakeDevice in place of a connected device.
 * Controllers write through the fake, each write is acknowledged at once, and answer builds the
 * device's reply frames and passes them to the registered BleGattCallback. The tests cover scan
 * callbacks in BleManager, the KD-5811BT memory count, history download and command resending, and
 * the AM6 and BG5A challenge exchange built in challengeAnswer. They also cover AM6 activity
 * reports and a BG5A unit setting.
 */
package com.ellelor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.xxtea.XXTEA;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.ble.callback.BleScanCallback;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;
import com.ellelor.communication.control.Bg5aControl;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectGattStackTest {

  /** A connected device: records what is written and acknowledges each write. */
  static class FakeDevice extends BleDevice {
    /**
     * Everything written since the last takeWritten, in order.
     */
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * The callback the controller registered; write and answer both call it, so both need it set
     * first.
     */
    BleGattCallback gatt;
    /**
     * Set through onConnected, which the tests read as the sign that the controller accepted the
     * device.
     */
    boolean connected;

    @Override public void addBleGattCallback(BleGattCallback gattCallback) { gatt = gattCallback; }
    @Override public String getDeviceMac() { return "A4C138000001"; }
    @Override public void onConnected() { connected = true; }
    /**
     * Acknowledges each write at once with status 0, so a controller waiting for the write to
     * finish can send its next frame.
     */
    @Override public synchronized void write(byte[] data) {
      written.write(data, 0, data.length);
      gatt.onCharacteristicWrite(null, null, 0);
    }

    /**
     * Returns and clears the record, so each check sees only the writes made since the previous
     * one.
     */
    byte[] takeWritten() {
      byte[] bytes = written.toByteArray();
      written.reset();
      return bytes;
    }

    /** Sends a device frame: A0, length, sequence, device id, command, content, checksum. */
    void answer(boolean wide, int deviceId, int command, byte[] content) {
      // A frame is a 4-byte header, then device id, command, content and one checksum byte, 7 +
      // content length in all. A narrow frame puts content + 4 in byte 1 and sums from byte 2. A
      // wide frame leaves byte 1 zero, puts content + 3 in byte 2 and sums from byte 3. Example: a
      // narrow A1 40 frame with content 01 05 01 is ten bytes long, byte 1 is 7, and the checksum
      // is 0xA1 + 0x40 + 7 = 0xE8.
      int header = 4;
      byte[] frame = new byte[header + 3 + content.length];
      frame[0] = (byte) 0xA0;
      if (wide) {
        frame[2] = (byte) (content.length + 3);
      } else {
        frame[1] = (byte) (content.length + 4);
      }
      frame[header] = (byte) deviceId;
      frame[header + 1] = (byte) command;
      System.arraycopy(content, 0, frame, header + 2, content.length);
      // Java bytes are signed, but only the low eight bits of the sum are kept, so the result
      // equals the low byte of the unsigned sum.
      int sum = 0;
      for (int i = wide ? 3 : 2; i < frame.length - 1; i++) {
        sum += frame[i];
      }
      frame[frame.length - 1] = (byte) sum;
      gatt.onCharacteristicChanged(frame);
    }
  }

  /**
   * Fixed 16-byte values: K is the key the device sends back in its answer and R2 the device's
   * random value, both compared against what the controller writes.
   */
  private static final byte[] K = new byte[16];
  private static final byte[] R2 = new byte[16];

  static {
    Arrays.fill(K, (byte) 7);
    Arrays.fill(R2, (byte) 3);
  }

  /** A device's answer to the challenge frame written (0xFA and R1 from byte 5): R2, R1 encrypted, K. */
  private static byte[] challengeAnswer(byte[] challenge) {
    // The written challenge must carry command 0xFA at byte 5, with R1 in bytes 6 to 21.
    assertEquals((byte) 0xFA, challenge[5]);
    // kk is derived from K; it encrypts R1 here and R2 in the AM6 test's expected reply.
    byte[] kk = XXTEA.encrypt(K, new byte[0]);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    reply.write(R2, 0, 16);
    byte[] r1Stroke = XXTEA.encrypt(Arrays.copyOfRange(challenge, 6, 22), kk);
    reply.write(r1Stroke, 0, r1Stroke.length);
    reply.write(K, 0, 16);
    return reply.toByteArray();
  }

  /** Starts a scan for AM6 and stops it; the callback notes the end under this scan's name. */
  private static void scanAndStop(String name, List<String> ends) {
    BleManager.getInstance().scan(Am6Controller.ServiceUUID, new BleScanCallback() {
      @Override public void onLeScan(String mac, String model, int rssi, byte[] scanRecord) {}
      @Override public void onScanFinished() { ends.add(name); }
      @Override public void onScanTimeout() {}
    });
    // The scan is stopped at once, so each scan's onScanFinished comes before the next scan
    // starts.
    BleManager.getInstance().stopScan();
  }

  @Test
  public void aScanEndsOnlyForTheCallbackThatStartedIt() {
    BleManager.getInstance().init(RuntimeEnvironment.getApplication());
    List<String> ends = new ArrayList<>();
    scanAndStop("first", ends);
    scanAndStop("second", ends);
    // Each name appears once and in order: the first stop reached the first callback, and stopping
    // the second scan did not end the first one again.
    assertEquals(List.of("first", "second"), ends);
  }

  @Test
  public void kd5811btReportsItsMemoryCount() throws Exception {
    FakeDevice device = new FakeDevice();
    List<String> got = new ArrayList<>();
    Kd5811BtController controller = Kd5811BtController.getInstance();
    controller.addDeviceCallback(device.getDeviceMac(), (mac, action, message) -> got.add(action + " " + message));
    // identify hands the fake to the controller, and the KD-5811BT is marked connected without any
    // challenge exchange.
    controller.identify(device.getDeviceMac(), device);
    assertTrue(device.connected);

    controller.getMemoryCountWithUserID(device.getDeviceMac(), MemoryDataGroupNumber.GROUP_2);
    // Host frames start with 0xB0. Bytes 4 to 6 are device id 0xA1, command 0x40 and the group:
    // 0x01 for GROUP_2, while GROUP_1 gives 0x00 as the resend test shows.
    byte[] request = device.takeWritten();
    assertEquals((byte) 0xB0, request[0]);
    assertArrayEquals(new byte[] {(byte) 0xA1, 0x40, 0x01}, Arrays.copyOfRange(request, 4, 7));

    device.answer(false, 0xA1, 0x40, new byte[] {0x01, 0x05, 0x01});
    assertEquals(1, got.size());
    assertEquals("action_get_memory_count", got.get(0).split(" ")[0]);
    // 261 is 0x01 * 256 + 0x05, the first two content bytes taken high byte first.
    assertEquals(261, new JSONObject(got.get(0).split(" ")[1]).getInt("memoryCount"));
  }

  @Test
  public void kd5811btDownloadsItsHistoryAnewWithTheSecondsOfEachRecord() throws Exception {
    FakeDevice device = new FakeDevice();
    List<String> got = new ArrayList<>();
    Kd5811BtController controller = Kd5811BtController.getInstance();
    controller.addDeviceCallback(device.getDeviceMac(), (mac, action, message) -> got.add(message));
    controller.identify(device.getDeviceMac(), device);
    // 2024-05-17 08:30:45, 120/80, 70 bpm: the seconds' low nibble is byte 1's high one, their top two bits bits 5-6 of byte 2.
    byte[] block = {0, 1, 24, (byte) 0xD5, 0x51, 8, 30, 95, 55, 70};

    controller.getMemoryDataWithUserID(device.getDeviceMac(), MemoryDataGroupNumber.GROUP_1);
    device.answer(false, 0xA1, 0x41, block);
    // The download is left unfinished and started again; its one block is the last.
    controller.getMemoryDataWithUserID(device.getDeviceMac(), MemoryDataGroupNumber.GROUP_1);
    // The second answer differs in byte 1, which makes this block the last. One report holding one
    // record shows that the abandoned first download added nothing.
    block[1] = 0;
    device.answer(false, 0xA1, 0x41, block);

    assertEquals(1, got.size());
    JSONArray records = new JSONObject(got.get(0)).getJSONArray("memoryData");
    assertEquals(1, records.length());
    assertEquals("2024-05-17 08:30:45", records.getJSONObject(0).getString("time"));
    assertEquals(120, records.getJSONObject(0).getInt("sys"));
  }

  @Test
  public void kd5811btSendsTheNextCommandOnceOneGoesUnanswered() throws Exception {
    FakeDevice device = new FakeDevice();
    Kd5811BtController controller = Kd5811BtController.getInstance();
    controller.identify(device.getDeviceMac(), device);
    // getFunctionInfo is never answered, so the count request queued behind it can go out only
    // once the controller gives the first request up.
    controller.getFunctionInfo(device.getDeviceMac());
    controller.getMemoryCountWithUserID(device.getDeviceMac(), MemoryDataGroupNumber.GROUP_1);

    // The first is resent each second and given up after three; then the count request goes out.
    for (int i = 0; i < 60 && !HexFormat.of().formatHex(device.written.toByteArray()).contains("a14000"); i++) {
      Thread.sleep(100);
    }
    assertTrue(HexFormat.of().formatHex(device.written.toByteArray()).contains("a14000"));
  }

  @Test
  public void am6AnswersTheChallengeAndIsConnectedWhenAccepted() {
    FakeDevice device = new FakeDevice();
    Am6Controller.getInstance().identify(device.getDeviceMac(), device);
    // The challenge is a wide frame from device 0xAA. takeWritten gives challengeAnswer the frame
    // the controller wrote on identify, and the device answers with command 0xFB.
    device.answer(true, 0xAA, 0xFB, challengeAnswer(device.takeWritten()));

    // The controller's reply carries command 0xFC at byte 5 and R2 encrypted with kk in the next
    // 20 bytes.
    byte[] response = device.takeWritten();
    assertEquals((byte) 0xFC, response[5]);
    assertArrayEquals(XXTEA.encrypt(R2, XXTEA.encrypt(K, new byte[0])), Arrays.copyOfRange(response, 6, 26));
    // 0xFD with no content accepts the reply, and only after it is the device marked connected.
    device.answer(true, 0xAA, 0xFD, new byte[0]);
    assertTrue(device.connected);
  }

  @Test
  public void am6ReportsEachOfSeveralActivities() throws Exception {
    FakeDevice device = new FakeDevice();
    List<String> got = new ArrayList<>();
    Am6Controller controller = Am6Controller.getInstance();
    controller.addDeviceCallback(device.getDeviceMac(), (mac, action, message) -> got.add(message));
    controller.identify(device.getDeviceMac(), device);
    // Two activities (timestamps 1 and 2), each its points (type bits 0) then its summary (1).
    byte[][] headers = {{1, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 1}, {2, 0, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0, 1}};
    ByteArrayOutputStream list = new ByteArrayOutputStream();
    // Three leading zero bytes come before the four 7-byte headers in the 0x25 list answer.
    list.write(new byte[3], 0, 3);
    for (byte[] header : headers) {
      list.write(header, 0, 7);
    }

    controller.getActivityData(device.getDeviceMac());
    device.answer(true, 0xAA, 0x25, list.toByteArray());
    for (byte[] header : headers) {
      // Each part is answered with command 0x26 and its header padded with zeros to 10 bytes.
      device.answer(true, 0xAA, 0x26, Arrays.copyOf(header, 10));
    }

    // Both activities arrive in one report: two entries, one per timestamp, whose seconds 1 and 2
    // show in the dates.
    JSONArray activities = new JSONArray(got.get(0));
    assertEquals(2, activities.length());
    assertEquals("2000-00-00 00:00:01", activities.getJSONObject(0).getString("am6_getActivityData_date"));
    assertEquals("2000-00-00 00:00:02", activities.getJSONObject(1).getString("am6_getActivityData_date"));
  }

  @Test
  public void bg5aSetsItsUnitOnceAuthenticated() {
    FakeDevice device = new FakeDevice();
    List<String> got = new ArrayList<>();
    Bg5aControl bg5a = new Bg5aControl(device.getDeviceMac(), (mac, type, action, message) -> got.add(action));
    Bg5aController.getInstance().identify(device.getDeviceMac(), device);
    // Same exchange as on the AM6, but in narrow frames from device 0xA2. The controller's reply
    // is discarded here, since the AM6 test checks its content.
    device.answer(false, 0xA2, 0xFB, challengeAnswer(device.takeWritten()));
    device.takeWritten();
    device.answer(false, 0xA2, 0xFD, new byte[0]);
    assertTrue(device.connected);

    bg5a.setMeasureUnit(1);
    // setMeasureUnit(1) writes device 0xA2, command 0x38 and the unit 1; the report comes only
    // after the 0x38 answer.
    assertArrayEquals(new byte[] {(byte) 0xA2, 0x38, 1}, Arrays.copyOfRange(device.takeWritten(), 4, 7));
    device.answer(false, 0xA2, 0x38, new byte[0]);
    assertEquals(List.of("bg5a_action_setMeasureUnit"), got);
  }
}
