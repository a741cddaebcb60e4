/*
 * Runs the app manager against a local stub hospital server over real loopback sockets, pumping
 * Robolectric's main looper by hand. The first test follows the bootstrap order: client
 * authentication, then the settings request, then the stored settings and the initialized
 * callback. It then pushes a measure from a fake oximeter through the wearable driver and toggles
 * the waveform setting from the server side. The second test uses a socket that never answers to
 * show that two keep-alive alarms without a reply make the manager reconnect. Both tests store the
 * local host and port before the manager starts.
 */
package com.dorsaza.app.digistatgateway.manager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brirotro.sdk.app.AppListener;
import com.brirotro.sdk.parameter.Spo2Parameter;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * Runs after each test whether it passed or failed, so the receiver is not left registered
     * into the next test.
     */
    @After
    public void releaseTheVitalSdksBluetoothReceiver() {
        // the caching driver's start inits the patch SDK, which registers a receiver of its own
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /**
     * Records only the initialized callback; the connection callbacks do nothing.
     */
    static class Initialized implements AppListener {
        boolean done;

        @Override
        public void onAppInitialized(AppManager app) {
            done = true;
        }

        @Override public void onConnected(AppManager app) { }
        @Override public void onDisconnected(AppManager app) { }
    }

    /**
     * A device whose connect, disconnect, start and stop do nothing, so measures can be pushed
     * into it without a radio; the address and the -60 signal value are fixed.
     */
    static class Oximeter extends Device {
        Oximeter() {
            super("00:11:22:33:44:55", -60);
        }

        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public void start() { }
        @Override public void stop() { }
    }

    /**
     * Polls every 50 ms for up to 15 seconds and advances the main looper each round so callbacks
     * posted there run; it returns quietly on timeout, so callers assert the condition afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Waits up to 10 seconds for the first newline-terminated line, throwing
     * SocketTimeoutException if none arrives; null means the peer closed first.
     */
    private static String firstLine(Socket connection) throws IOException {
        connection.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
    }

    /**
     * True when any line the server has logged begins with the given command name.
     */
    private static boolean received(HospitalServer server, String command) {
        return server.received.stream().anyMatch(line -> line.startsWith(command));
    }

    @Test
    public void bootstrapsWithTheServerThenSendsDeviceMeasures() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back; the server's log
        // output is discarded.
        HospitalServer server = new HospitalServer(0, new File("stubs/server/settings.xml"),
                new PrintStream(OutputStream.nullOutputStream())).start();
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = new PreferenceStore(ctx);
        prefs.writeString("ServerHost", "127.0.0.1");
        prefs.writeInt("ServerPort", server.getPort());
        AppManager manager = new AppManager(ctx);
        Initialized listener = new Initialized();
        // Registered before start so the initialized callback cannot be missed.
        manager.getListeners().addObserver(listener);
        try {
            manager.start();
            await(() -> listener.done);

            assertTrue(listener.done);
            assertTrue(manager.getInitialized());
            // The first two logged lines fix the order: authentication comes before the settings
            // request.
            assertTrue(server.received.get(0), server.received.get(0).startsWith("ClientAuth_RQ"));
            assertTrue(server.received.get(1), server.received.get(1).startsWith("GetSettings_RQ"));
            // the server's settings are stored
            assertEquals(60, prefs.readInt("DataRate", 0));

            Device oximeter = new Oximeter();
            oximeter.setInfo(DriverInfo.PO3);
            oximeter.setLinked(true);
            // Adds the device to the driver registered under the PO3 target, so the manager's
            // wearable pipeline sees its updates.
            manager.getWearableManager().getDrivers().get(DriverInfo.PO3.getTarget()).addDevice(oximeter);
            // An SpO2 value of 97 from the PO3 source, which the test expects to reach the server
            // as a dataset request.
            oximeter.update(new Spo2Parameter(97, DriverInfo.PO3.getSource()));
            await(() -> received(server, "SendDataset_RQ"));

            assertTrue(server.received.toString(), received(server, "SendDataset_RQ"));

            // once Bluetooth is ready, the server's waveforms request turns the setting on and off
            manager.onBluetoothReady();
            server.sendWaveformsStatus(true);
            await(() -> prefs.readBool("SendWaveforms", false));
            assertTrue(prefs.readBool("SendWaveforms", false));
            server.sendWaveformsStatus(false);
            await(() -> !prefs.readBool("SendWaveforms", true));
            assertFalse(prefs.readBool("SendWaveforms", true));
        } finally {
            // The finally block releases the manager and closes the server even when an assertion
            // fails, so no socket outlives the test.
            manager.release();
            server.close();
        }
    }

    @Test
    public void twoUnansweredKeepAlivesRestartTheLink() throws Exception {
        // A backlog of 8 on the loopback address; this socket accepts connections but never
        // writes, so no keep-alive can be answered.
        try (ServerSocket silent = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
            prefs.writeString("ServerHost", "127.0.0.1");
            prefs.writeInt("ServerPort", silent.getLocalPort());
            AppManager manager = new AppManager(RuntimeEnvironment.getApplication());
            manager.start();
            try (Socket first = silent.accept()) {
                // Waits until the manager reports the first link as connected.
                await(manager::getConnected);
                // each link's bootstrap request is out before the link closes: a send of it failing
                // later would restart the link after the release, against a closed port, for good
                firstLine(first);
                // Two alarms in a row with no reply between them; the test expects these to drop
                // the link and open a new one.
                manager.getKeepAliveManager().onAlarm();
                manager.getKeepAliveManager().onAlarm();
                // the second connection; accept throws after ten seconds without one
                try (Socket second = silent.accept()) {
                    firstLine(second);
                }
            } finally {
                manager.release();
            }
        }
    }
}
