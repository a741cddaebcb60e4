/*
 * Runs the gateway activity with its service bound, its runtime permissions granted and Bluetooth
 * enabled. It drives the home, measure, parameters and ECG screens with demo devices linked into
 * the wearable configuration. Messages are pushed to the static MessageBus and shown as rows on
 * the home screen. Demo devices report on worker threads, so tests poll with await while advancing
 * the main looper. The fragment in fragment_container tells each test which screen is shown, and
 * @After empties the bus so messages do not carry into the next test.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brirotro.sdk.demo.BaseDemoDevice;
import com.brirotro.sdk.demo.GlucometerDemoDevice;
import com.brirotro.sdk.demo.PressureDemoDevice;
import com.brirotro.sdk.demo.ScaleDemoDevice;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.messages.PressureNotificationMessage;
import com.brirotro.sdk.parameter.BpSystolicParameter;
import com.brirotro.sdk.schedule.ScheduledNotification;
import com.brirotro.sdk.status.StatusMessage;
import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Kept so that tests can pause, resume or recreate the activity after launch.
     */
    private ActivityController<DigistatGateway> controller;

    @After
    public void clearMessages() {
        MessageBus.Companion.clear();
    }

    /** The launcher with its service bound, as the app starts. */
    private DigistatGateway launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants each runtime permission the launch needs up front, so no permission prompt stops
        // the activity or the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        // The default Bluetooth adapter is reported as enabled to the app's code.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The service is created and started before the activity, and its local binder is
        // registered for bindService, so the activity's bind receives this very instance.
        DigistatGatewayService service = Robolectric.setupService(DigistatGatewayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DigistatGatewayService.class), service.getLocalBinder());
        // setup runs create, start, post-create, resume and visible; idling the looper afterwards
        // delivers the bind and any work the activity posted.
        controller = Robolectric.buildActivity(DigistatGateway.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Device events come on a worker thread and reach the screens through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each of a real 20 ms sleep that lets the worker thread progress and
        // 500 ms of looper time that runs what it posted. That gives about 2 s of wall time before
        // the final assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    private static Fragment current(DigistatGateway gateway) {
        return gateway.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A demo device linked in the configuration, as the wearable screen links a found one. */
    private static <D extends BaseDemoDevice> D link(WearableManager wearable, D device, DriverInfo model) {
        // Demo mode is enabled first. The device gets its driver info, is linked, and the
        // configuration is saved, so code reading the configuration sees it.
        wearable.enableDemoMode();
        device.setInfo(model);
        wearable.getDeviceManager().linkDevice(device);
        wearable.getConfig().saveConfig();
        return device;
    }

    private static RecyclerView laidOut(DigistatGateway gateway, int id) {
        RecyclerView list = gateway.findViewById(id);
        // Measuring and laying out within 1000 by 1000 pixels creates the rows that fit, so
        // getChildAt returns them without a real window.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** The texts of the home screen's message rows, top first. */
    private static List<String> messageTexts(DigistatGateway gateway) {
        RecyclerView messages = laidOut(gateway, R.id.messages);
        List<String> texts = new ArrayList<>();
        // Only rows created by the layout are read, so a list longer than the 1000-pixel area is
        // cut short.
        for (int i = 0; i < messages.getChildCount(); i++) {
            texts.add(text(messages.getChildAt(i), R.id.txtMessageText));
        }
        return texts;
    }

    @Test
    public void aPressureReminderOnTheHomeScreenLeadsToAMeasureThatClearsIt() throws Exception {
        DigistatGateway gateway = launch();
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        PressureDemoDevice monitor = link(wearable, new PressureDemoDevice("BP-1"), DriverInfo.ASCOM_UMS_DEMO_PRESSURE);

        // A pressure reminder pushed to the bus must appear as a row on the home screen.
        MessageBus.Companion.push(new PressureNotificationMessage(0L, new ScheduledNotification("PRESSURE", "Measure your pressure")));
        shadowOf(getMainLooper()).idle();
        assertTrue(current(gateway) instanceof MainFragment);
        int reminder = messageTexts(gateway).indexOf("Measure your pressure");
        assertTrue(reminder >= 0);

        // Clicking the reminder's row must open the pressure screen.
        laidOut(gateway, R.id.messages).getChildAt(reminder).findViewById(R.id.viewMessage).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(gateway) instanceof PressureFragment);

        View start = gateway.findViewById(R.id.cardStartStop);
        // The start card is clicked only once the demo monitor is connected and the card is
        // visible.
        await(() -> monitor.isConnected() && start.getVisibility() == View.VISIBLE);
        start.performClick();
        // Finishing the measure returns home, leaves readings on the monitor, and removes the
        // reminder from the bus.
        await(() -> current(gateway) instanceof MainFragment);
        assertFalse(monitor.getParams().isEmpty());
        assertFalse(MessageBus.Companion.all().stream().anyMatch(m -> m instanceof PressureNotificationMessage));
    }

    @Test
    public void theScaleAndGlucometerScreensMeasureOnConnectingAndReturnHome() throws Exception {
        DigistatGateway gateway = launch();
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        ScaleDemoDevice scale = link(wearable, new ScaleDemoDevice("SC-1"), DriverInfo.ASCOM_UMS_DEMO_SCALE);
        // Pausing and resuming runs the activity's lifecycle again after the scale has been
        // linked, before the tile is used.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();

        // With the scale as the only device, the home screen's measure tile opens its screen.
        gateway.findViewById(R.id.tile_bottom_right).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(gateway) instanceof WeightScaleFragment);
        await(() -> current(gateway) instanceof MainFragment);
        assertTrue(scale.getParams().containsKey(ParamName.WEIGHT));
        // the completion dialog is off unless set, so the end of the measure is a short message
        assertEquals(gateway.getString(R.string.measure_completed), ShadowToast.getTextOfLatestToast());

        // The glucometer is linked as a second device, so the test opens its screen through
        // measureGlucose rather than the tile.
        GlucometerDemoDevice glucometer = link(wearable, new GlucometerDemoDevice("GL-1"), DriverInfo.ASCOM_UMS_DEMO_GLUCOMETER);
        gateway.measureGlucose();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(gateway) instanceof GlucometerFragment);
        await(() -> current(gateway) instanceof MainFragment);
        assertTrue(glucometer.getParams().containsKey(ParamName.GLYCEMIA));
    }

    /** The list of the parameters screen shown from the home screen, with one demo monitor that has a reading. */
    private static RecyclerView parametersOfAMonitor(DigistatGateway gateway) {
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        PressureDemoDevice monitor = link(wearable, new PressureDemoDevice("BP-1"), DriverInfo.ASCOM_UMS_DEMO_PRESSURE);
        // A systolic reading of 128 is set on the monitor. The parameter configuration is replaced
        // so that only BP_SYSTOLIC is enabled for this driver type, and the row then shows 128.
        monitor.update(new BpSystolicParameter(128, "ASCOM_UMS_DEMO_PRESSURE"));
        wearable.getParamsConfiguration().replaceAll(
                Collections.singletonMap("ASCOM_UMS_DEMO_PRESSURE", Collections.singleton(ParamName.BP_SYSTOLIC)));

        gateway.showParameters();
        shadowOf(getMainLooper()).idle();
        RecyclerView devices = laidOut(gateway, R.id.devicesList);
        // One linked device gives exactly one row.
        assertEquals(1, devices.getChildCount());
        return devices;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theParametersScreenListsEachDeviceWithTheParametersTheServerEnabled() {
        DigistatGateway gateway = launch();
        View row = parametersOfAMonitor(gateway).getChildAt(0);

        assertTrue(current(gateway) instanceof ParametersFragment);
        assertEquals("ASCOM_UMS_DEMO_PRESSURE", text(row, R.id.txtWearableType));
        assertEquals("128", text(row, R.id.txtParamExpertValue));
    }

    @Test
    public void inExpertModeTheParametersScreenIsTheExpertList() {
        // Expert mode is stored before launch, so it is already set when the activity starts.
        new PreferenceStore(RuntimeEnvironment.getApplication()).writeBool("ExpertMode", true);
        DigistatGateway gateway = launch();
        View row = parametersOfAMonitor(gateway).getChildAt(0);

        assertTrue(current(gateway) instanceof ParametersExpertFragment);
        assertEquals("ASCOM_UMS_DEMO_PRESSURE", text(row, R.id.txtWearableType));
    }

    @Test
    public void anEcgOpenedFromTheExpertListAndRestoredBeforeTheServiceBindsGoesBackHome() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).writeBool("ExpertMode", true);
        DigistatGateway gateway = launch();
        parametersOfAMonitor(gateway);
        // Opens the live ECG for the first linked device, which is the demo monitor linked just
        // above.
        gateway.showLiveEcg(gateway.getAppManager().getWearableManager().getDeviceManager().getLinkedDevices().get(0));
        shadowOf(getMainLooper()).idle();
        assertTrue(current(gateway) instanceof ECGFragment);

        // the ECG screen turns to landscape, so the activity is made again, and its screens come back before the service binds
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        // The restored screen's back button must still lead to a home screen, which is some
        // BaseMainFragment.
        controller.get().findViewById(R.id.fabBack).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(controller.get()) instanceof BaseMainFragment);
    }

    @Test
    public void theHomeScreenListsHigherSeverityMessagesFirst() {
        DigistatGateway gateway = launch();
        // The status message is pushed first, yet the reminder must be listed above it.
        MessageBus.Companion.push(new StatusMessage("Set the dialer"));
        MessageBus.Companion.push(new PressureNotificationMessage(0L, new ScheduledNotification("PRESSURE", "Measure your pressure")));
        shadowOf(getMainLooper()).idle();

        List<String> texts = messageTexts(gateway);
        assertTrue(texts.indexOf("Measure your pressure") >= 0);
        assertTrue(texts.indexOf("Measure your pressure") < texts.indexOf("Set the dialer"));
    }

    @Test
    public void aMeasureScreenWithoutItsDeviceConfiguredSaysSoAndGoesBack() {
        DigistatGateway gateway = launch();
        // No pressure device is linked in this test, so the measure screen cannot start.
        gateway.measurePressure();
        shadowOf(getMainLooper()).idle();

        assertEquals(gateway.getString(R.string.device_not_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(current(gateway) instanceof MainFragment);
    }
}
