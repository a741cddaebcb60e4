package com.brirotro.sdk.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.device8.DeviceMeasureListener;
import com.brirotro.sdk.scanner.DiscoveryListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThermometerDriverTest {

    private final List<Device> found = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ThermometerDriver driver;
    private ThermometerScanner scanner;

    private final DiscoveryListener discovery = new DiscoveryListener() {
        @Override
        public void onDeviceFound(Driver driver, Device device) {
            found.add(device);
        }
    };

    /** A listener of the given type that notes the name of each callback it gets. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> {
                    if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                    if (m.getName().equals("equals")) return p == a[0];
                    events.add(m.getName());
                    return null;
                }));
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the app's drivers start the vital SDK (CachingDriver.setContext), whose builder and store the reader uses
        VitalClient.getInstance().init(app);
        // as WearableManager.start joins them: the scanner, the driver registered with it, the context
        scanner = new ThermometerScanner(discovery);
        driver = new ThermometerDriver(app, discovery, recorder(IDeviceListener.class));
        scanner.addDriver(driver);
        driver.setContext(app);
    }

    @After
    public void tearDown() {
        scanner.stop();
        driver.teardown();
        // VitalClient.init registered the SDK's Bluetooth receiver
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /** A VV200 advertisement: flags, the patch's service UUID, then its serial, battery and temperature, inverted. */
    private void advertise(String serialField, String temperatureField) {
        byte[] advert = hex("020106" + "11076b6e4c61766956a0514d18640401008f" + "09ff00" + serialField + "9b" + temperatureField);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        ScanResult result = new ScanResult(driver.getReader().bluetoothAdapter.getRemoteDevice("C0:FF:EE:00:00:01"),
                record, -60, 0L);
        // the platform hands the result to the running scan's callback
        for (ScanCallback callback : shadowOf(driver.getReader().leScanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Device events reach the driver and the listeners, in no set order, on the device's dispatcher
     * thread: a pairing-status event, which nothing else sends here, marks that the earlier ones are done.
     */
    private void settle(Device device) throws InterruptedException {
        long before = events.stream().filter("onDevicePairingStatus"::equals).count();
        device.notifyOnDevicePairingStatus();
        for (int i = 0; i < 50 && events.stream().filter("onDevicePairingStatus"::equals).count() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(events.stream().filter("onDevicePairingStatus"::equals).count() > before);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void aPatchFoundByTheScanReportsItsBodyTemperatureOnceConnected() throws InterruptedException {
        assertTrue(scanner.startScan());
        // serial B05.00001234 (area 0, type 5, number 1234), battery 100, 36.5 °C
        advertise("ffaffb2d", "fdb7");

        assertEquals(1, found.size());
        ThermometerDevice device = (ThermometerDevice) found.get(0);
        assertEquals("B05.00001234", device.getSerial());

        // the wearable registry hands a linked device to its driver, which connects it
        device.setLinked(true);
        driver.addDevice(device);
        settle(device);

        assertNotNull(device.getParams().get(ParamName.BODY_TEMP));
        assertEquals(36.5f, (Float) device.getParams().get(ParamName.BODY_TEMP).getValue(), 1.0f);
        assertEquals(100, device.getBattery());
        assertTrue(events.contains("onDeviceConnected"));
        assertTrue(events.contains("onDeviceMeasure"));
    }

    @Test
    public void theFourthMissedReadingOfASamplingPatchStopsItsMeasurement() throws InterruptedException {
        ThermometerDevice device = new ThermometerDevice(driver.getReader(), "B05.00001234", "C0:FF:EE:00:00:01", -60);
        device.setInfo(driver.getDriverInfo());
        device.setLinked(true);
        driver.addDevice(device);
        // the driver starts a connected patch on the dispatcher's thread; then it samples
        settle(device);
        device.setStatus(Device.Status.SAMPLING);
        device.getMeasureObservers().attach(recorder(DeviceMeasureListener.class));

        for (int i = 0; i < 3; i++) {
            driver.onTemperatureMissed("B05.00001234");
        }
        // measure-stopped would come on the dispatcher's thread, before the settling event
        settle(device);
        assertEquals(0, events.stream().filter("onDeviceMeasureStopped"::equals).count());

        driver.onTemperatureMissed("B05.00001234");
        settle(device);
        assertTrue(events.contains("onDeviceMeasureStopped"));
    }
}
