/*
 * Robolectric tests for VitalClient and the parts it starts. After init, a DeviceScanner scan is
 * refused for lack of a license file, and a command sent to a device that is not ready fails with
 * 3200. The last test restarts the SDK, waits for the channel list it fetches, and then checks
 * that a scanned device named only by that list maps to a Checkme O2 model. The receiver that init
 * registers is removed after each test.
 */
package com.brirotro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.brirotro.sdk.cache3.ViatomChannelCache;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.device7.VitalScanWrapper;
import com.brirotro.sdk.model.DeviceModel;

import com.brirotro.sdk.device10.DeviceScanner;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VitalClientTest {

    /** VitalClient.init registers the AOJ SDK's Bluetooth receiver on this test's application; later tests get their own. */
    @After
    public void unregisterTheAojReceiver() {
        // init registers a receiver on the application, and without this call one more would be
        // left behind by each test.
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    @Test
    public void afterInitAPatchScanIsRefusedWhileNoLicenseFileIsThere() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        DeviceScanner scanner = new DeviceScanner(new DiscoveryListener() {
            @Override public void onDiscoveryStart(@NotNull IScanner s) { events.add("start"); }
            @Override public void onDiscoveryStop(@NotNull IScanner s) { events.add("stop"); }
            @Override public void onDeviceFound(@NotNull Driver d, @NotNull com.dorsaza.app.digistatgateway.wearable.core.device.Device dev) {
                events.add("found");
            }
            @Override public void onDiscoveryError(@NotNull IScanner s, int code, @NotNull String msg) {
                events.add(code + " " + msg);
            }
        });

        scanner.scanAll();
        // Only the error is reported: with no license file no start event comes before it.
        assertEquals(List.of("3401 license file not exists"), events);
    }

    @Test
    public void aCommandToAPatchThatIsNotReadyEndsWithError3200() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        // The command type and timeout are passed to the builder as they stand; the device is
        // never connected, which is what leads to the error.
        CommandRequest request = new CommandRequest.Builder().setType(1016).setTimeout(3000L).build();
        VitalClient.getInstance().execute(new Device("AA:BB:CC:DD:EE:03", "ECGRec/X1", -50), request, new Callback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onComplete(Map<String, Object> result) { events.add("complete"); }
            @Override public void onError(int code, String message) { events.add(code + " " + message); }
        });
        // onStart is called before the error, so a caller always sees a start event first.
        assertEquals(List.of("start", "3200 device should be ready first!"), events);
    }

    @Test
    public void initFetchesTheVendorsChannelListSoThatAScanKnowsAnOximeterThatOnlyItNames() throws Exception {
        // a fresh start of the SDK, whose channel list is empty
        VitalClient.getInstance().destroy();
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        // The list is filled off the main thread, so each round both runs the main looper and
        // sleeps in real time, for at most 50 rounds of about 100 ms.
        for (int i = 0; i < 50 && ViatomChannelCache.getInstance().getChannels().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        BluetoothDevice oximeter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:42");
        shadowOf(oximeter).setName("OxiClip 0042");
        // A single AD of length 13: type 0x09, the complete local name, followed by its 12
        // characters.
        byte[] advert = {13, 9, 'O', 'x', 'i', 'C', 'l', 'i', 'p', ' ', '0', '0', '4', '2'};
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        Device found = VitalScanWrapper.toDevice(new ScanResult(oximeter, record, -60, 0L));
        // The wrapper prefixes the name with O2_ and picks Checkme_O2, a model the device's name
        // gives only through the fetched list.
        assertEquals("O2_OxiClip 0042", found.getName());
        assertEquals(DeviceModel.Checkme_O2, found.getModel());
        // a Checkme of a branch that only the list names gets its extra live fields
        assertTrue(BaseCommand.isDeviceValid(Map.of("BranchCode", "2B020101")));
    }
}
