package com.brirotro.sdk;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.device10.DeviceScanner;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VitalClientTest {

    /** VitalClient.init registers the AOJ SDK's Bluetooth receiver on this test's application; later tests get their own. */
    @After
    public void unregisterTheAojReceiver() {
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

        scanner.isPaused();
        assertEquals(List.of("3401 license file not exists"), events);
    }

    @Test
    public void aCommandToAPatchThatIsNotReadyEndsWithError3200() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        CommandRequest request = new CommandRequest.Builder().setType(1016).setTimeout(3000L).build();
        VitalClient.getInstance().execute(new Device("AA:BB:CC:DD:EE:03", "ECGRec/X1", -50), request, new Callback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onComplete(Map<String, Object> result) { events.add("complete"); }
            @Override public void onError(int code, String message) { events.add(code + " " + message); }
        });
        assertEquals(List.of("start", "3200 device should be ready first!"), events);
    }
}
