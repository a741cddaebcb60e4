/*
 * Checks TemperatureReporter. Frames for the attached thermometer are decoded from hundredths of a
 * degree into one-decimal readings. These are handed to a DeviceListener on the main looper, and
 * frames from any other address are dropped. After 30 seconds without readings the reporter
 * signals a timeout, disconnects and clears the service's measuring state. A second test runs
 * under a comma-decimal locale.
 */
package com.brirotro.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.listener.DeviceListener;
import com.brirotro.sdk.protocol3.FrameInfo;
import com.zendatro.whealthService.OnBLEService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TemperatureReporterTest {

    @Test
    public void readingsOfTheAttachedThermometerAreReportedUntilTheyStop() {
        OnBLEService service = new OnBLEService();
        // Measuring starts true so the timeout's clearing of it can be seen.
        service.setMeasuring(true);
        TemperatureReporter reporter = new TemperatureReporter(service);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice thermometer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        List<Double> temperatures = new ArrayList<>();
        // A one-element array lets the anonymous listener count timeouts.
        int[] timeouts = {0};
        reporter.attach(thermometer, new DeviceListener() {
            @Override
            public void onTemperature(String address, double temperature, byte kind) {
                assertEquals("AA:BB:CC:DD:EE:01", address);
                // Kind 7 is the third byte of each frame, passed through unchanged.
                assertEquals(7, kind);
                temperatures.add(temperature);
            }

            @Override
            public void onTimeout() {
                timeouts[0]++;
            }
        });

        // records of length, type -1, kind 7, value (LE): 3657 and 3800 hundredths of a degree
        reporter.onMeasurement(new FrameInfo(new byte[]{4, -1, 7, 0x49, 0x0e}), thermometer);
        // 0x0ed8 is 3800 hundredths, reported as 38.0.
        reporter.onMeasurement(new FrameInfo(new byte[]{4, -1, 7, (byte) 0xd8, 0x0e}), thermometer);
        // The same frame from a second address is not reported, so only two temperatures arrive.
        reporter.onMeasurement(new FrameInfo(new byte[]{4, -1, 7, 0x49, 0x0e}),
                adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"));
        // Readings are posted to the main looper and reach the listener only once it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(36.7, 38.0), temperatures);

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, timeouts[0]);
        assertFalse(reporter.isConnected());
        assertFalse(service.measuring);
        // The timeout also sets the service state to 101.
        assertEquals(101, service.state);
    }

    @Test
    public void aReadingIsReportedWhereTheDecimalSeparatorIsAComma() {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is process-wide, so the finally block restores it for the tests that
        // run later.
        Locale.setDefault(Locale.GERMANY);
        try {
            OnBLEService service = new OnBLEService();
            TemperatureReporter reporter = new TemperatureReporter(service);
            BluetoothDevice thermometer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
            List<Double> temperatures = new ArrayList<>();
            reporter.attach(thermometer, new DeviceListener() {
                @Override
                public void onTemperature(String address, double temperature, byte kind) {
                    temperatures.add(temperature);
                }

                @Override
                public void onTimeout() {
                }
            });
            // 3657 hundredths: 36.6 and the first in-range step of 0.1, "36,7" in this locale
            reporter.onMeasurement(new FrameInfo(new byte[]{4, -1, 7, 0x49, 0x0e}), thermometer);
            ShadowLooper.idleMainLooper();
            assertEquals(List.of(36.7), temperatures);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
