/*
 * Tests the singleton iHealthDevicesManager with one recorder callback that logs scan results,
 * scan end, connection states and device notifications as short strings. It covers licence
 * checking and refusal to connect, and filtering of notifications by device type and address for
 * each registered client. It also covers LE discovery through Robolectric's shadow scanner for
 * BP5S monitors and AM5 bands. Because every test shares the manager, each test registers the
 * recorder and unregisters it before it ends.
 */
package com.ellelor.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.ellelor.communication.manager.DiscoveryTypeEnum;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IHealthDevicesManagerTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The same instance across tests and test classes; only the recorder and the events list belong
   * to each test.
   */
  private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
  private final List<String> events = new CopyOnWriteArrayList<>();

  private final iHealthDevicesCallback recorder = new iHealthDevicesCallback() {
    @Override public void onScanDevice(String mac, String type, int rssi) { events.add("found " + type + " " + mac); }
    @Override public void onScanFinish() { events.add("finished"); }
    @Override public void onDeviceConnectionStateChange(String mac, String type, int status, int error, Map extra) {
      events.add("state " + status + " " + mac);
    }
    @Override public void onDeviceNotify(String mac, String type, String action, String message) {
      events.add(action + " " + mac);
    }
  };

  @Test
  public void noLicenceIsAcceptedAndNoDeviceConnectsWithoutOne() {
    manager.init(app, 2, 5);
    int id = manager.registerClientCallback(recorder);
    // A text that only looks like a licence header is refused.
    assertFalse(manager.sdkAuthWithLicense("-----BEGIN LICENCE-----".getBytes()));
    // Without a licence, connecting fails at once and the recorder sees state 3 for that MAC, the
    // only event logged.
    assertFalse(manager.connectDevice("", "8CDE52000001", "BP5S"));
    assertEquals(List.of("state 3 8CDE52000001"), events);
    manager.unRegisterClientCallback(id);
  }

  @Test
  public void reportsReachOnlyTheClientsWhoseFiltersMatch() {
    int bp5s = manager.registerClientCallback(recorder);
    // With both filters, only notifications of type BP5S for that address reach this client.
    manager.addCallbackFilterForDeviceType(bp5s, "BP5S");
    manager.addCallbackFilterForAddress(bp5s, "8CDE52000001");
    manager.notifyDevice("8CDE52000001", "BP5S", "battery_bp", "{}");
    // Wrong address here, wrong type on the next line: neither gets through.
    manager.notifyDevice("8CDE52000002", "BP5S", "battery_bp", "{}");
    manager.notifyDevice("8CDE52000001", "BG5S", "action_battery", "{}");
    manager.unRegisterClientCallback(bp5s);
    // After unregistering, even a matching notification is not delivered.
    manager.notifyDevice("8CDE52000001", "BP5S", "battery_bp", "{}");
    assertEquals(List.of("battery_bp 8CDE52000001"), events);
  }

  @Test
  public void discoveryReportsTheMonitorsItFindsAndItsEnd() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    manager.init(app, 2, 5);
    int id = manager.registerClientCallback(recorder);
    manager.startDiscovery(DiscoveryTypeEnum.BP5S);

    Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    // Scanning may begin off the test thread, so the test polls up to 100 times at 20 ms for the
    // LE callbacks to appear.
    for (int i = 0; i < 100 && scans.isEmpty(); i++) {
      Thread.sleep(20);
      scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }
    BluetoothDevice monitor = adapter.getRemoteDevice("8C:DE:52:00:00:01");
    shadowOf(monitor).setName("BP5S 11070");
    BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
    shadowOf(other).setName("Headset");
    // Each callback receives both devices; only the one named as a BP5S should be reported.
    for (ScanCallback scan : scans) {
      scan.onScanResult(0, new ScanResult(monitor, null, -60, 0));
      scan.onScanResult(0, new ScanResult(other, null, -50, 0));
    }
    // finished may arrive asynchronously after stopping, so it is polled the same way.
    manager.stopDiscovery();
    for (int i = 0; i < 100 && !events.contains("finished"); i++) {
      Thread.sleep(20);
    }
    manager.unRegisterClientCallback(id);
    // The MAC is reported without colons, and finished follows the single find.
    assertEquals(List.of("found BP5S 8CDE52000001", "finished"), events);
  }

  @Test
  public void amFiveBandsFoundByTheBandSdkReachTheClients() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    manager.init(app, 2, 5);
    int id = manager.registerClientCallback(recorder);
    // Unlike the BP5S case, the scan callbacks are read straight after startDiscovery, with no
    // polling.
    manager.startDiscovery(DiscoveryTypeEnum.AM5);
    BluetoothDevice band = adapter.getRemoteDevice("C8:0F:10:00:00:05");
    shadowOf(band).setName("AM5 0005");
    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      scan.onScanResult(0, new ScanResult(band, null, -70, 0));
    }
    manager.unRegisterClientCallback(id);
    assertEquals(List.of("found AM5 C80F10000005"), events);
  }
}
