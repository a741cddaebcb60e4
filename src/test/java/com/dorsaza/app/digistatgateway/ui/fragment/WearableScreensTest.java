/*
 * Robolectric tests walk the wearable screens: linking found devices on the configuration list,
 * the sporadic measure selector and its tutorials, live ECG, thermometer and C-Med links, and the
 * timed end of discovery. configureWearablesAgainst and linkDemoDevice pass the password prompt to
 * reach the configuration list. advertise pushes scan results built in the test into the shadow
 * scanner's callbacks, rows lays the list out so its view holders exist, and tap clicks a row and
 * confirms. Time moves two ways: waitFor advances the main looper's clock, while await and the
 * polling loops also sleep in real time for work on other threads. Tests against a HospitalServer
 * look for SendDataset_RQ lines and release the connection manager before closing the server.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService;
import com.dorsaza.app.digistatgateway.ui.adapter.SeparatorDevice;
import com.dorsaza.app.digistatgateway.ui.adapter.WearableAdapter;
import com.dorsaza.app.digistatgateway.ui.dialog.SporadicDeviceSelector;
import com.dorsaza.app.digistatgateway.ui.helper.TutorialHelper;
import com.dorsaza.app.digistatgateway.ui.helper.TutorialStep;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableManager;
import com.brirotro.sdk.core3.EventBus;
import com.brirotro.sdk.demo.DemoManager;
import com.brirotro.sdk.driver.ThermometerDriver;
import com.brirotro.sdk.linktop.Hc03Device;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class WearableScreensTest extends GatewayScreens {

    /**
     * Confirms the latest dialog. With a null password the text field is left untouched, which is
     * how tap confirms without typing.
     */
    private static void answer(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (password != null) ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Advances the main looper's clock by the given time and runs the tasks that fall due, so
     * delayed posts such as scan timeouts fire without real waiting.
     */
    private static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the wearable configuration with the demo devices on and links the one of the serial. */
    private static WearableManager linkDemoDevice(DigistatGateway gateway, String serial) {
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        // Demo mode is switched on before the screen opens, so its scan can list the demo serials
        // that tap looks for.
        wearable.enableDemoMode();
        gateway.showConfigFlow();
        answer(gateway.getString(R.string.settings_password));
        assertTrue(screen(gateway) instanceof ConfigWearableFragment);
        // Three seconds of looper time let the scan list its devices; until the serial is listed,
        // tap has no row to click.
        waitFor(3000);

        tap(gateway, serial);
        return wearable;
    }

    /** The wearable configuration's list, laid out. */
    private static RecyclerView rows(DigistatGateway gateway) {
        RecyclerView list = gateway.findViewById(R.id.wearable_config);
        // A RecyclerView creates view holders only after layout. Measuring and laying it out at
        // 1000 by 3000 pixels gives holders for the few rows these tests reach, so
        // findViewHolderForAdapterPosition returns a holder instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** Taps the row of the serial and confirms. */
    private static void tap(DigistatGateway gateway, String serial) {
        RecyclerView list = rows(gateway);
        List<Device> rows = ((WearableAdapter) list.getAdapter()).getDevices();
        for (int i = 0; i < rows.size(); i++) {
            // Clicks each row whose serial matches. The click raises the prompt that answer(null)
            // confirms below.
            if (serial.equals(rows.get(i).getSerial())) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        answer(null);
    }

    /**
     * Runs at most 150 rounds, each a 20 ms real sleep for background threads plus 100 ms of
     * looper time: about 3 s of wall time and 15 s of looper time. It then asserts the condition,
     * so a timeout fails the test instead of returning quietly.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            waitFor(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The app started against the server's stand-in with Bluetooth on, bootstrapped, on the wearable configuration. */
    private static DigistatGateway configureWearablesAgainst(HospitalServer server) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Bluetooth is switched on in the shadow adapter before launch, so the app starts with an
        // enabled adapter.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        PreferenceManager preferences = new PreferenceManager(app);
        preferences.setServerHost("127.0.0.1");
        preferences.setServerPort(server.getPort());
        DigistatGateway gateway = launch();
        await(() -> gateway.getAppManager().getInitialized());
        gateway.showConfigFlow();
        answer(gateway.getString(R.string.settings_password));
        waitFor(3000);
        return gateway;
    }

    /** A named device's advert as the running scans get it; they hand their results on once a second. */
    private static void advertise(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // ISO-8859-1 turns each char into one byte. The char holding the name's length plus one,
        // and each char of the name, therefore become single bytes of the advert.
        byte[] advert = ("\2\1\6" + (char) (name.length() + 1) + "\11" + name).getBytes(StandardCharsets.ISO_8859_1);
        // parseFromBytes is not public API, so it is called by reflection to build the record that
        // a real scan would carry.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), record, -60, 0L);
        // Every callback registered with the shadow scanner receives the result; 1 is the
        // all-matches callback type. The 1.5 s wait that follows covers the one-second hand-on
        // described above.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
        waitFor(1500);
    }

    private static boolean sent(HospitalServer server, String... parts) {
        // A dataset counts only if a single line starts with SendDataset_RQ and contains every
        // part, so name, source and value must be in the same record.
        return server.received.stream().anyMatch(line -> line.startsWith("SendDataset_RQ") && Arrays.stream(parts).allMatch(line::contains));
    }

    /** Opens the measure screen of the selector's row and answers the id of the tutorial picture that it shows. */
    private static int tutorialOf(DigistatGateway gateway, int row, int picture) {
        new SporadicDeviceSelector().show(gateway.getSupportFragmentManager(), "selector");
        idle();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        idle();
        // getCreatedFromResId gives the drawable resource the picture was loaded from, for
        // comparison with R.drawable ids.
        return shadowOf(((ImageView) gateway.findViewById(picture)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aLinktopMonitorFoundFourTimesIsOneRowAndLinkedIsTheHc03OfTheMeasureScreens() throws Exception {
        HospitalServer server = server();
        DigistatGateway gateway = configureWearablesAgainst(server);
        try {
            // Four adverts from one MAC must fold into a single row. Each advertise waits 1.5 s,
            // so the four take 6 s of looper time.
            for (int i = 0; i < 4; i++) advertise("C0:FF:EE:00:00:10", "HC02-1234");
            assertEquals(1, ((WearableAdapter) rows(gateway).getAdapter()).getDevices().stream()
                    .filter(device -> device.getSerial().equals("C0:FF:EE:00:00:10")).count());
            tap(gateway, "C0:FF:EE:00:00:10");
            // Although it advertised as HC02-1234, the linked device is an Hc03Device whose info
            // is HC03.
            Hc03Device monitor = (Hc03Device) gateway.getAppManager().getWearableManager().getDeviceManager().getLinkedDevices().get(0);
            assertEquals(DriverInfo.HC03, monitor.getInfo());
            // Position 1 is the linked monitor, below the configured heading at position 0.
            ImageView picture = rows(gateway).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgWearableType);
            assertEquals(R.drawable.hc03, shadowOf(picture.getDrawable()).getCreatedFromResId());
            gateway.handleBack();
            idle();

            // All four measures offered for this monitor show tut_linktop_1. SpO2 uses its own
            // image view; the other three use the shared sporadic one.
            assertEquals(R.drawable.tut_linktop_1, tutorialOf(gateway, R.id.selector_spo2_row, R.id.imgTutorialSpo2));
            assertEquals(R.drawable.tut_linktop_1, tutorialOf(gateway, R.id.selector_thermometer_row, R.id.imgTutorialSporadic));
            assertEquals(R.drawable.tut_linktop_1, tutorialOf(gateway, R.id.selector_ecg_row, R.id.imgTutorialSporadic));
            assertEquals(R.drawable.tut_linktop_1, tutorialOf(gateway, R.id.selector_pressure_row, R.id.imgTutorialSporadic));
            View start = gateway.findViewById(R.id.cardStartStop);
            // The start card may not be visible yet, so await polls for it before the click.
            await(() -> start.getVisibility() == View.VISIBLE);
            start.performClick();
            // the monitor reports its battery, which starts the measure, then the result
            monitor.onBatteryReported(80);
            monitor.onBloodPressure(121, 79, 64);
            // The systolic 121 must reach the server as a dataset with source HC03.
            await(() -> sent(server, "name=\"BP_SYSTOLIC\"", "source=\"HC03\"", "value=\"121\""));
        } finally {
            gateway.getAppManager().getConnectionManager().release();
            server.close();
        }
    }

    @Test
    public void linkedDevicesAreFoundAgainForEachMeasureAndAfterARestart() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        // the server allows demo mode and the user turned it on from its message
        new PreferenceStore(app).writeBool(DemoManager.DEMO_MODE, true);
        new PreferenceStore(app).writeBool(DemoManager.DEMO_MODE_ACTIVATED, true);
        DigistatGateway gateway = launch();
        // Links the demo pressure device; the next tap links the generic demo device on the same
        // screen, so two serials are stored before the loop.
        WearableManager wearable = linkDemoDevice(gateway, "DEMO_PRESSURE_1");
        tap(gateway, "DEMO_GENERIC_1");
        gateway.handleBack();
        idle();

        // closing the screen drops the monitor from its driver; the next screen's scan finds it again
        for (int i = 0; i < 2; i++) {
            gateway.showPressureFragment();
            idle();
            // Each pass reopens the pressure screen and waits for a connected device of the demo
            // pressure target. It then clicks the start card and waits for the home screen. The
            // second pass shows that the device is found again after the first screen closed.
            await(() -> wearable.getDeviceManager().getDevicesByTarget("ASCOM_UMS_DEMO_PRESSURE", true).stream().anyMatch(Device::isConnected));
            gateway.findViewById(R.id.cardStartStop).performClick();
            await(() -> screen(gateway) instanceof MainFragment);
        }

        // stopped and started again: the scan for missing devices connects the continuous one, the others found stay unlinked
        gateway.getService().onDestroy();
        // the stopped service's binder goes with it; the new start binds its own
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DigistatGatewayService.class), null);
        WearableManager again = launch().getAppManager().getWearableManager();
        // The generic demo device must come back connected, and the linked set must still hold
        // exactly the two serials stored before the stop.
        await(() -> again.getDeviceManager().getLinkedDevices().stream().anyMatch(device -> device.getSerial().equals("DEMO_GENERIC_1") && device.isConnected()));
        assertEquals(Set.of("DEMO_GENERIC_1", "DEMO_PRESSURE_1"), again.getDeviceManager().getLinkedDevices().stream().map(Device::getSerial).collect(Collectors.toSet()));
    }

    @Test
    public void theWearableConfigurationLinksAFoundDeviceAndTheSelectorOffersItsMeasure() throws Exception {
        DigistatGateway gateway = launch();
        WearableManager wearable = linkDemoDevice(gateway, "DEMO_PRESSURE_1");

        // The tapped device is the first one linked, and its serial is written into the stored
        // Wearables string.
        assertEquals("DEMO_PRESSURE_1", wearable.getDeviceManager().getLinkedDevices().get(0).getSerial());
        assertTrue(wearable.getConfig().getPreferences().readString("Wearables", "").contains("DEMO_PRESSURE_1"));

        gateway.handleBack();
        idle();
        new SporadicDeviceSelector().show(gateway.getSupportFragmentManager(), "selector");
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // With only a pressure device linked, the selector shows the pressure row and hides the
        // ECG row.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.selector_pressure_row).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.selector_ecg_row).getVisibility());
    }

    @Test
    public void aScanLeftRunningEndsAfterItsMinute() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        DigistatGateway gateway = launch();
        gateway.showConfigFlow();
        answer(gateway.getString(R.string.settings_password));
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        waitFor(3000);
        // After 3 s of looper time the configuration screen's discovery is running.
        assertTrue(wearable.getDiscovery().getDiscoveryStarted());

        // the scanners stop themselves on the way (the glucose one on the main thread), then the discovery times out
        waitFor(58000);
        // 3 s plus 58 s gives 61 s of looper time, past the one-minute timeout, so discovery
        // reports itself stopped.
        assertFalse(wearable.getDiscovery().getDiscoveryStarted());
    }

    /** The thermometer patch's advert (serial B05.00001234, 36.5 °C; ThermometerDriverTest), as the running scan gets it. */
    private static void advertise(ThermometerDriver driver) {
        // The fixed advert bytes are parsed as in the named variant. This variant uses a fixed MAC
        // and the driver reader's own adapter and LE scanner, and it idles instead of waiting 1.5
        // s.
        byte[] advert = java.util.HexFormat.of().parseHex("020106" + "11076b6e4c61766956a0514d18640401008f" + "09ff00" + "ffaffb2d" + "9b" + "fdb7");
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        ScanResult result = new ScanResult(driver.getReader().bluetoothAdapter.getRemoteDevice("C0:FF:EE:00:00:01"), record, -60, 0L);
        for (ScanCallback callback : shadowOf(driver.getReader().leScanner).getScanCallbacks()) callback.onScanResult(1, result);
        idle();
    }

    @Test
    public void choosingTheThermometerScansForFindsAndLinksOneThatThenMeasures() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        DigistatGateway gateway = launch();
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        gateway.showChooseWearableFragment();
        idle();
        // The choose-wearable grid is laid out by hand, as rows() does, so that its holders exist;
        // the title check shows that position 4 is the thermometer.
        RecyclerView grid = gateway.findViewById(R.id.single_scan_devices_list);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        idle();
        assertEquals(DriverInfo.THERMOMETER.name(), ((TextView) gateway.findViewById(R.id.text_Title)).getText().toString());

        ThermometerDriver driver = (ThermometerDriver) wearable.getDrivers().get(DriverInfo.THERMOMETER.getTarget());
        advertise(driver);
        RecyclerView list = rows(gateway);
        // The found thermometer is listed by the serial from its advert, not by its
        // C0:FF:EE:00:00:01 MAC.
        assertEquals("B05.00001234", ((WearableAdapter) list.getAdapter()).getDevices().get(1).getSerial());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        answer(null);

        Device thermometer = wearable.getDeviceManager().getLinkedDevices().get(0);
        // Advertises again up to 50 times, 100 ms apart (about 5 s), until a body temperature is
        // set. The assertion then allows 1.0 either side of 36.5.
        for (int i = 0; i < 50 && thermometer.getParams().get(ParamName.BODY_TEMP) == null; i++) {
            advertise(driver);
            Thread.sleep(100);
        }
        assertEquals(36.5f, (Float) thermometer.getParams().get(ParamName.BODY_TEMP).getValue(), 1.0f);
    }

    /** A sensor service of the C-Med with its one characteristic, which notifies. */
    private static BluetoothGattCharacteristic sensor(BluetoothGatt gatt, String service, String characteristic) {
        // Each 16-bit id is placed into the Bluetooth base UUID; for example, "180d" gives
        // 0000180d-0000-1000-8000-00805f9b34fb.
        BluetoothGattService sensor = new BluetoothGattService(UUID.fromString("0000" + service + "-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic values = new BluetoothGattCharacteristic(UUID.fromString("0000" + characteristic + "-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        // Each characteristic gets a 2902 descriptor with write permission, and the shadow is told
        // to allow notifications on it, so the app can switch them on.
        values.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        sensor.addCharacteristic(values);
        // Registering the service as discoverable makes it appear when the app discovers services
        // on this GATT.
        shadowOf(gatt).addDiscoverableService(sensor);
        shadowOf(gatt).allowCharacteristicNotification(values);
        return values;
    }

    @Test
    public void aCmedFoundAndLinkedIsListedUnderItsHeadingConnectsAndSendsItsValuesWithoutAnSpo2Screen() throws Exception {
        HospitalServer server = server();
        DigistatGateway gateway = configureWearablesAgainst(server);
        try {
            advertise("C0:FF:EE:00:00:20", "cmed one");
            advertise("C0:FF:EE:00:00:10", "HC02-1234");
            // each heading tops its group, the continuous C-Med found or linked as the sporadic monitor found
            Supplier<List<String>> listed = () -> ((WearableAdapter) rows(gateway).getAdapter()).getDevices().stream()
                    .map(row -> row instanceof SeparatorDevice ? ((SeparatorDevice) row).getTitle() : row.getSerial()).collect(Collectors.toList());
            String configured = gateway.getString(R.string.configured_devices), available = gateway.getString(R.string.available_devices);
            // Before linking, both found devices are under the available heading. The C-Med is
            // listed as its MAC without colons; the monitor is listed by its MAC with colons.
            assertEquals(List.of(configured, available, "C0FFEE000020", "C0:FF:EE:00:00:10"), listed.get());
            tap(gateway, "C0FFEE000020");
            Device cmed = gateway.getAppManager().getWearableManager().getDeviceManager().getLinkedDevices().get(0);
            // After the tap the C-Med moves under the configured heading, and the monitor stays
            // under available.
            assertEquals(List.of(configured, "C0FFEE000020", available, "C0:FF:EE:00:00:10"), listed.get());

            // linked and found, it connects at once; the sensor answers and notifies a heart rate
            BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:20")).getBluetoothGatts().get(0);
            BluetoothGattCharacteristic heartRate = sensor(gatt, "180d", "2a37");
            sensor(gatt, "1809", "2a1c");
            sensor(gatt, "1822", "2a5f");
            shadowOf(gatt).notifyConnection("C0:FF:EE:00:00:20");
            await(cmed::isConnected);
            waitFor(1000);
            // The first byte is a zero flags byte and the second carries 72, which the server must
            // receive as an HR value with source CMED.
            heartRate.setValue(new byte[] {0x00, 72});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate);
            await(() -> sent(server, "name=\"HR\"", "source=\"CMED\"", "value=\"72\""));

            gateway.handleBack();
            idle();
            new SporadicDeviceSelector().show(gateway.getSupportFragmentManager(), "selector");
            idle();
            // Although the C-Med is linked, the selector hides the SpO2 row.
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.selector_spo2_row).getVisibility());
        } finally {
            gateway.getAppManager().getConnectionManager().release();
            server.close();
        }
    }

    @Test
    public void theTemperatureEcgAndSpo2ScreensAreOfferedOnlyForDevicesThatTheyShow() throws Exception {
        DigistatGateway gateway = launch();
        linkDemoDevice(gateway, "DEMO_THERM_1");
        gateway.handleBack();
        idle();
        gateway.showTemperatureFragment();
        idle();
        // With only the demo thermometer linked, opening the temperature screen gives the
        // not-configured toast.
        assertEquals(gateway.getString(R.string.device_not_configured), ShadowToast.getTextOfLatestToast());

        // each model that the selector offers for these screens has its tutorial
        Device device = new com.brirotro.sdk.demo.ThermometerDemoDevice("ANY");
        // The one demo device takes on every DriverInfo model in turn. For each of TEMP, ECG and
        // SPO2 that the model lists, tutorialText is called; its result is not checked, so the
        // test fails only if a call throws.
        for (DriverInfo model : DriverInfo.values()) {
            device.setInfo(model);
            for (DriverInfo.MeasureCategory measure : List.of(DriverInfo.MeasureCategory.TEMP, DriverInfo.MeasureCategory.ECG, DriverInfo.MeasureCategory.SPO2)) {
                if (model.getMeasureCategories().contains(measure)) TutorialHelper.Companion.tutorialText(device, TutorialStep.WAITING, measure);
            }
        }
    }

    @Test
    public void theSporadicEcgLeavesWhenNoEcgDeviceIsConfigured() throws Exception {
        DigistatGateway gateway = launch();
        gateway.showSporadicEcgFragment();
        idle();

        // With nothing linked, the sporadic ECG screen shows the toast and the app is back on the
        // home screen.
        assertEquals(gateway.getString(R.string.device_not_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(gateway) instanceof MainFragment);
    }

    @Test
    public void theLiveEcgShowsTheDeviceAndListensToItsWaveform() throws Exception {
        DigistatGateway gateway = launch();
        WearableManager wearable = linkDemoDevice(gateway, "TEST_WF_DEVICE_1");
        Device device = wearable.getDeviceManager().getLinkedDevices().get(0);

        gateway.showLiveEcg(device);
        idle();

        assertTrue(screen(gateway) instanceof ECGFragment);
        assertTrue(((TextView) gateway.findViewById(R.id.txtECGDevice)).getText().toString().endsWith(device.getInfo().name()));
        // The shown fragment itself is registered as a waveform observer of the device.
        assertTrue(device.getWaveformObservers().getObservers().contains(screen(gateway)));
        // the shown screen hears the device's status (lead off), and stops hearing it once left
        EventBus<?> statusListeners = ReflectionHelpers.getField(wearable, "serialListeners");
        assertEquals(1, statusListeners.getListenerCount(device.getSerial()));
        // an empty packet gives no rate: the draw pace comes from the two packets after it
        ECGFragment ecg = (ECGFragment) screen(gateway);
        long start = System.currentTimeMillis();
        // Each pair holds an offset in ms from start and a sample count: an empty packet at 0,
        // then 64 samples at 500 ms and 64 at 1500 ms, 1000 ms apart. The expected
        // drawPerPointTime is 980/64, about 15.31 ms per point.
        for (int[] packet : new int[][] {{0, 0}, {500, 64}, {1500, 64}}) {
            Waveform wave = new Waveform(new int[packet[1]], 1000, 64, "ECG");
            wave.timestamp = start + packet[0];
            ecg.update(wave);
        }
        assertEquals(980f / 64, (float) ReflectionHelpers.getField(ecg, "drawPerPointTime"), 0.001f);

        // leaving the screen ends its draw thread
        Thread draw = ReflectionHelpers.getField(screen(gateway), "handlerThread");
        gateway.handleBack();
        idle();
        // Waits up to 2 s for the draw thread, which was taken while the ECG screen was still
        // current.
        draw.join(2000);
        assertFalse(draw.isAlive());
        assertEquals(0, statusListeners.getListenerCount(device.getSerial()));
    }
}
