/*
 * Tests the SureSync glucose meter support without a real meter. The first test feeds
 * SureSyncDiscovery two built advertisements and expects only the meter to be reported. It then
 * drives a SureSyncDevice's private callback object through reflection: one reading becomes
 * GLYCEMIA, and a repeated record and an empty read each give a measure error. The second test
 * turns Bluetooth off so that connecting fails, and checks that a second connect tries again.
 * Listeners are told on another thread, hence the thread-safe events list and the polling waits.
 */
package com.brirotro.sdk.suresync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SureSyncTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the dispatcher thread can add events while the test thread reads them.
     */
    private final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override public void onDiscoveryStart(IScanner scanner) { }
        @Override public void onDiscoveryStop(IScanner scanner) { }
        @Override public void onDeviceFound(Driver driver, Device device) {
            events.add("found " + device.getSerial() + " " + device.getInfo());
        }
        @Override public void onDiscoveryError(IScanner scanner, int errorCode, String message) { }
    };

    /** Records the measure errors and connection attempts that reach a device listener. */
    private IDeviceListener recorder() {
        // A dynamic proxy that records only two callbacks. hashCode and equals get identity
        // answers so the listener can be hashed and compared; returning null for the int hashCode
        // would throw on unboxing.
        return (IDeviceListener) Proxy.newProxyInstance(IDeviceListener.class.getClassLoader(),
                new Class<?>[] {IDeviceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDeviceMeasureError")) events.add("error " + args[1]);
                    if (method.getName().equals("onDeviceConnecting")) events.add("connecting");
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                            : method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
                });
    }

    /**
     * Builds one advertising-data structure: a length byte that counts the type byte plus the
     * name, type 0x09 for the complete local name, then the name bytes. For example, "Scale" gives
     * 7 bytes, starting with 6 and 0x09.
     */
    private static ScanResult advertisement(String mac, String name) throws Exception {
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        // parseFromBytes is not public, so reflection makes it callable to turn the bytes into a
        // ScanRecord.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                (ScanRecord) parse.invoke(null, (Object) record), -50, 0L);
    }

    @Test
    public void aMeterIsFoundByItsNameAndItsNewRecordsBecomeGlycemia() throws Exception {
        SureSyncDiscovery discovery = new SureSyncDiscovery(ctx, discoveryListener);
        discovery.addDriver(new SureSyncDriver(ctx, recorder()));
        discovery.setScanning(true);
        discovery.getScanCallback().onBatchScanResults(Arrays.asList(
                advertisement("AA:BB:CC:DD:EE:01", "Gima Meter430"), advertisement("AA:BB:CC:DD:EE:02", "Scale")));
        // Only the advertisement carrying the meter's name is reported; the one named Scale is
        // passed over.
        assertEquals(List.of("found AA:BB:CC:DD:EE:01 SURESYNC"), events);
        events.clear();

        SureSyncDevice meter = new SureSyncDevice(ctx, advertisement("AA:BB:CC:DD:EE:01", "Gima Meter430"));
        meter.setLinked(true);
        meter.subscribe(recorder());
        // The private callbacks field is read so that readings can be pushed in as if they had
        // come over Bluetooth.
        Field field = SureSyncDevice.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        SureSyncCallback callbacks = (SureSyncCallback) field.get(meter);
        Calendar time = Calendar.getInstance();
        // 0.00098 kg/L is 98 mg/dL.
        callbacks.onGlucoseMeasurementReceived(null, 1, time, 0.00098f, 0, 1, 1, null, false);
        assertEquals(98, meter.getParams().get(ParamName.GLYCEMIA).getValue());

        // The meter's last record again: it was already taken.
        callbacks.onGlucoseMeasurementReceived(null, 1, time, 0.00120f, 0, 1, 1, null, false);
        // Each of the two calls gives one measure error, in call order, and the repeated record's
        // 120 mg/dL never replaces the 98.
        callbacks.onNoDataReceived();
        // The device's listeners are told on its dispatcher's thread.
        for (int i = 0; i < 100 && events.size() < 2; i++) Thread.sleep(50);
        assertEquals(List.of("error 400", "error 404"), events);
        assertEquals(98, meter.getParams().get(ParamName.GLYCEMIA).getValue());
    }

    @Test
    public void aMeterWhoseConnectionFailedIsConnectedAgainOnTheNextTry() throws Exception {
        // with Bluetooth off the connection fails at once
        BluetoothAdapter.getDefaultAdapter().disable();
        SureSyncDevice meter = new SureSyncDevice(ctx, advertisement("AA:BB:CC:DD:EE:01", "Gima Meter430"));
        meter.setLinked(true);
        meter.subscribe(recorder());
        meter.connect();
        // Runs any main-looper work left by the failed attempt before the second try.
        shadowOf(Looper.getMainLooper()).idle();
        meter.connect();
        for (int i = 0; i < 100 && events.size() < 2; i++) Thread.sleep(50);
        // Each connect reports connecting, so the failure did not leave the meter refusing a new
        // attempt.
        assertEquals(List.of("connecting", "connecting"), events);
    }
}
