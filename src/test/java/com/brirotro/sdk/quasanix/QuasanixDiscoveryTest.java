/*
 * Runs one QuasanixDiscovery scan under Robolectric, with an EverionDriver attached, and records
 * the DiscoveryListener callbacks as strings. The test enables the shadow Bluetooth adapter and
 * starts scanFor("EVERION"). It then hands the single registered LE scan callback a device whose
 * advertisement lists the SBS service, and advances the main looper by the discovery timeout so
 * that the scan stops. It expects start, found with the device's MAC and info, then stop, in that
 * order and with no error.
 */
package com.brirotro.sdk.quasanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.brirotro.sdk.callback.EverionDriver;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.sysatec.quasanix.vsm.ble.utils.QuasanixUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuasanixDiscoveryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private final DiscoveryListener listener = new DiscoveryListener() {
        @Override public void onDiscoveryStart(IScanner scanner) { events.add("start"); }
        @Override public void onDiscoveryStop(IScanner scanner) { events.add("stop"); }
        @Override public void onDeviceFound(Driver driver, Device device) {
            events.add("found " + device.getMac() + " " + device.getInfo());
        }
        @Override public void onDiscoveryError(IScanner scanner, int errorCode, String message) { events.add("error"); }
    };

    /** Flags AD, then a complete list of 128-bit service UUIDs holding the SBS service. */
    private static byte[] sbsAdvertisement() {
        // 3 bytes hold the flags structure and 18 hold the UUID list: one length byte, one type
        // byte and 16 UUID bytes. In little-endian order putLong writes each half low byte first,
        // and the least significant half goes first, so the UUID is stored reversed, as the
        // advertising format requires.
        ByteBuffer b = ByteBuffer.allocate(3 + 18).order(ByteOrder.LITTLE_ENDIAN);
        // Flags structure: a length of 2 covers the type byte and one value byte.
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        // A length of 17 covers the type byte 0x07 and the 16 UUID bytes.
        b.put((byte) 17).put((byte) 0x07);
        b.putLong(QuasanixUuid.SERVICE_SBS.getLeastSignificantBits());
        b.putLong(QuasanixUuid.SERVICE_SBS.getMostSignificantBits());
        return b.array();
    }

    @Test
    public void anEverionFoundByTheVsmScanIsHandedToTheEverionDriver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        QuasanixDiscovery discovery = new QuasanixDiscovery(ctx, listener);
        // The proxy listener answers hashCode and equals by identity and returns null for every
        // other method, so lookups of the listener work while it ignores device events.
        discovery.addDriver(new EverionDriver(ctx, (IDeviceListener) Proxy.newProxyInstance(
                IDeviceListener.class.getClassLoader(), new Class<?>[] {IDeviceListener.class},
                (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? (Object) (proxy == args[0]) : null)));

        discovery.scanFor("EVERION");
        shadowOf(adapter).getSingleLeScanCallback()
                .onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, sbsAdvertisement());
        // The scan ends after the scanner's period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(discovery.getTimeout()));

        assertEquals(List.of("start", "found 00:11:22:33:44:55 EVERION", "stop"), events);
    }
}
