/*
 * Robolectric tests for VsmScanner. A shadowed adapter feeds hand-built advertisements into the
 * scanner's single LE scan callback, and the listener logs every callback, in order, into events.
 * One test checks that only devices advertising the SBS service are reported, each with the mode
 * read from its flags byte, and that the scan stops itself once its time runs out. The other
 * checks that starting with Bluetooth off fails and reports a reason.
 */
package ch.sysatec.quasanix.vsm.ble.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.Scanner;
import ch.sysatec.quasanix.vsm.ble.utils.QuasanixUuid;
import ch.sysatec.quasanix.vsm.core.VsmDescriptor;

@RunWith(RobolectricTestRunner.class)
public class VsmScannerTest {
    /**
     * Descriptors are stored as objects and stops and errors as strings, so one list keeps the
     * order of all callbacks for the asserts.
     */
    private final List<Object> events = new ArrayList<>();
    private final VsmDiscoveryListener listener = new VsmDiscoveryListener() {
        public void onVsmDeviceFound(Scanner scanner, VsmDescriptor descriptor) { events.add(descriptor); }
        public void onScanStopped(Scanner scanner) { events.add("stopped"); }
        public void onScanError(Scanner scanner, BleScanException e) { events.add("error " + e.getReason()); }
    };

    /** Flags AD, then a complete list of 128-bit service UUIDs holding the SBS service. */
    private static byte[] sbsAdvertisement(int flags) {
        // Three bytes for the flags AD plus eighteen for the UUID AD: a length of 17 covers the
        // type byte and the 16 UUID bytes.
        ByteBuffer b = ByteBuffer.allocate(3 + 18).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) flags);
        b.put((byte) 17).put((byte) 0x07);
        // Advertised UUIDs are little-endian on air, so the low 64 bits go first; the
        // LITTLE_ENDIAN order reverses the bytes within each half.
        b.putLong(QuasanixUuid.SERVICE_SBS.getLeastSignificantBits());
        b.putLong(QuasanixUuid.SERVICE_SBS.getMostSignificantBits());
        return b.array();
    }

    @Test
    public void onlyDevicesAdvertisingTheSbsServiceAreReportedWithTheirMode() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        VsmScanner scanner = new VsmScanner(adapter, listener);
        // The scan is started for 5000, and the looper is later idled for 5000 ms so that the
        // scan's own stop fires.
        assertTrue(scanner.startScanningFor(5000));

        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        // Flags 0x05 set bit 0, the LE Limited Discoverable bit, and the test expects
        // LimitedDiscoveryMode for this device.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, sbsAdvertisement(0x05));
        // This advertisement lists only a 16-bit service UUID, with no SBS service, so no event
        // may come from it.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -70, new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18});
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -80, sbsAdvertisement(0x06));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        // Two found devices and one stop: the device at :66 was filtered out.
        assertEquals(3, events.size());
        VsmDescriptor limited = (VsmDescriptor) events.get(0);
        assertEquals("00:11:22:33:44:55", limited.address());
        assertEquals(-60, limited.rssi());
        assertEquals(VsmDescriptor.AdvertisingMode.LimitedDiscoveryMode, limited.advertisingMode());
        assertEquals(VsmDescriptor.AdvertisingMode.GeneralDiscoveryMode, ((VsmDescriptor) events.get(1)).advertisingMode());
        assertEquals("stopped", events.get(2));
        assertFalse(scanner.isScanning());
    }

    @Test
    public void scanningWithBluetoothOffReportsTheReason() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The error callback runs before startScanningFor returns false, so events already holds
        // it.
        assertFalse(new VsmScanner(adapter, listener).startScanningFor(5000));
        assertEquals("error 1", events.get(0));
    }
}
