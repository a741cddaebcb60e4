/*
 * Drives the singleton health monitor with bytes as its measure factory's data handler would
 * receive them, and checks what reaches the record listener. Because the monitor instance is
 * shared, each test binds it, and tearDown clears the listener and unbinds it again. A second test
 * runs the file replay directly on a line whose middle entry is not a number.
 */
package com.brirotro.sdk.health;

import static com.brirotro.sdk.ble.BleDevManagerTest.frame;
import static com.brirotro.sdk.ble.BleDevManagerTest.le16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.listener.RecordListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthMonitorTest {

    private final HealthMonitor monitor = HealthMonitor.getInstance();

    @After
    public void tearDown() {
        // Both steps undo what a test set up on the shared instance, so a later test does not see
        // the old listener or a bound service.
        monitor.setRecordListener(null);
        monitor.unbindService();
    }

    @Test
    public void temperatureMeasurementReportsTheBodyTemperatureOfTheMonitorsFrames() {
        monitor.bindService("HealthMonitor", RuntimeEnvironment.getApplication(), new BaseMonitor.MonitorCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onSdkError(Throwable err) {
            }
        });
        List<Double> temperatures = new ArrayList<>();
        monitor.setRecordListener(new RecordListener() {
            @Override
            public void onTemperature(double temperature) {
                temperatures.add(temperature);
            }

            @Override
            public void onBloodPressure(int highValue, int lowValue, int heartRate) {
            }

            @Override
            public void onValuesUpdate(int spO2, int pr) {
            }
        });
        monitor.startMeasure(2);
        assertTrue(monitor.isMeasuring());

        // three sample frames of the thermometer (body 35.51 °C, environment 25.01 °C)
        for (int i = 0; i < 3; i++) {
            // Three identical frames yield a single reported temperature, and measuring has ended
            // once they are handled.
            monitor.measureFactory.getDataHandler().onBytesReceived(frame(-126, le16(15433, 14908, 15433, 14908)));
        }
        assertEquals(List.of(37.5), temperatures);
        assertFalse(monitor.isMeasuring());
    }

    @Test
    public void aReplayLineWithAnEntryThatIsNoNumberEndsTheReplayWithoutThrowing() throws Exception {
        File file = File.createTempFile("replay", ".txt");
        Files.write(file.toPath(), "[-126, x, 60]\n".getBytes());
        // run is called on the test thread instead of start, so the replay finishes before the
        // method returns; the test passes as long as no exception leaves it.
        monitor.new FileReplayThread(file).run();
    }
}
