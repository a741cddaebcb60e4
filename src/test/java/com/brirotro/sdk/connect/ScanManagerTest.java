/*
 * Feeds fake LE advertisements straight into the shadow adapter's scan callback and collects what
 * ScanManager reports through the registry listener. setUp clears the singleton and tearDown stops
 * the scan and unregisters, so no test sees another's devices. One test checks name filtering,
 * with each address reported once and a name taken from the record when the device has none. The
 * other checks that an update-mode watch is reported only when its record holds both the service
 * structure and vendor data.
 */
package com.brirotro.sdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ScanCallbacks;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.timeout.AppExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {

    private final List<BleBand> found = new ArrayList<>();
    private final ScanCallbacks.ScanListener2 listener = new ScanCallbacks.ScanListener2() {
        public void onStart() { }
        public void onFindDevice(BleBand device) { found.add(device); }
        public void onScanFinished() { }
    };
    private BluetoothAdapter adapter;
    private ScanManager scanManager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AppExecutor.init(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ScanManager.instance = null;
        scanManager = ScanManager.getInstance();
        CallbackRegistry.getInstance().addScanListener(listener);
    }

    @After
    public void tearDown() {
        scanManager.stopScanDevices();
        CallbackRegistry.getInstance().removeScanListener(listener);
    }

    @Test
    public void aScanReportsEachWatchWhoseNameMatchesAFilterOnce() throws Exception {
        // "watch" matches both "My Watch" and "WATCH 2", so the match ignores case and need not
        // start the name.
        scanManager.addNameFilter("watch");
        scanManager.startScan(1000L);
        advertise("C0:FF:EE:00:00:11", "My Watch", new byte[0]);
        // The same address advertised again is not reported a second time.
        advertise("C0:FF:EE:00:00:11", "My Watch", new byte[0]);
        // "Band" contains no filter text and is skipped.
        advertise("C0:FF:EE:00:00:12", "Band", new byte[0]);
        // The device has no name, so the name comes from the record's structure: length byte 8,
        // then a type byte, then the seven characters of "WATCH 2".
        advertise("C0:FF:EE:00:00:13", null, new byte[] {8, 9, 'W', 'A', 'T', 'C', 'H', ' ', '2'});
        assertEquals(2, found.size());
        assertEquals("My Watch", found.get(0).name);
        assertEquals("WATCH 2", found.get(1).name);
    }

    @Test
    public void aWatchInUpdateModeCountsOnlyWithItsVendorServiceAndDataAndCarriesItsVendorId() throws Exception {
        // Each structure is a length byte followed by that many bytes.
        byte[] flags = {2, 1, 6};
        byte[] services = {5, 2, 0x59, (byte) 0xFE, (byte) 0xF0, 0x0A};
        // Read low byte first, 0x34 then 0x12 give the asserted vendor id 0x1234.
        byte[] vendor = {3, (byte) 0xFF, 0x34, 0x12};
        scanManager.startScan(1000L);
        advertise("C0:FF:EE:00:00:21", "Watch", concat(flags, services, vendor));
        // Without the vendor structure this watch is not reported.
        advertise("C0:FF:EE:00:00:22", "Watch", concat(flags, services));
        // A shorter service structure than the first watch's is not accepted, even with the vendor
        // data present.
        advertise("C0:FF:EE:00:00:23", "Watch", concat(flags, new byte[] {3, 2, 0x59, (byte) 0xFE}, vendor));
        assertEquals(1, found.size());
        assertEquals("C0:FF:EE:00:00:21", found.get(0).address);
        assertEquals(0x1234, found.get(0).vendorId);
        // The reported watch is flagged as having matched the service structure.
        assertTrue(found.get(0).serviceMatched);
    }

    private void advertise(String address, String name, byte[] record) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, record);
        // Barrier on the scan executor, then a looper drain, as in the connection tests, so found
        // is complete before asserting.
        scanManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins advertising structures in order into one record.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
