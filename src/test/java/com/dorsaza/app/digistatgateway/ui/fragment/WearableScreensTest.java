package com.dorsaza.app.digistatgateway.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.ui.adapter.WearableAdapter;
import com.dorsaza.app.digistatgateway.ui.dialog.SporadicDeviceSelector;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WearableScreensTest extends GatewayScreens {

    private static void answer(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (password != null) ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the wearable configuration with the demo devices on and links the one of the serial. */
    private static WearableManager linkDemoDevice(DigistatGateway gateway, String serial) {
        WearableManager wearable = gateway.getAppManager().getWearableManager();
        wearable.enableDemoMode();
        gateway.showConfigFlow();
        answer(gateway.getString(R.string.settings_password));
        assertTrue(screen(gateway) instanceof ConfigWearableFragment);
        waitFor(3000);

        RecyclerView list = gateway.findViewById(R.id.wearable_config);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        List<Device> rows = ((WearableAdapter) list.getAdapter()).getDevices();
        for (int i = 0; i < rows.size(); i++) {
            if (serial.equals(rows.get(i).getSerial())) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        answer(null);
        return wearable;
    }

    @Test
    public void theWearableConfigurationLinksAFoundDeviceAndTheSelectorOffersItsMeasure() throws Exception {
        DigistatGateway gateway = launch();
        WearableManager wearable = linkDemoDevice(gateway, "DEMO_PRESSURE_1");

        assertEquals("DEMO_PRESSURE_1", wearable.getDeviceManager().getLinkedDevices().get(0).getSerial());
        assertTrue(wearable.getConfig().getPreferences().readString("Wearables", "").contains("DEMO_PRESSURE_1"));

        gateway.handleBack();
        idle();
        new SporadicDeviceSelector().show(gateway.getSupportFragmentManager(), "selector");
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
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
        assertTrue(wearable.getDiscovery().getDiscoveryStarted());

        // the scanners stop themselves on the way (the glucose one on the main thread), then the discovery times out
        waitFor(58000);
        assertFalse(wearable.getDiscovery().getDiscoveryStarted());
    }

    @Test
    public void choosingADeviceTypeScansForIt() throws Exception {
        DigistatGateway gateway = launch();
        gateway.showChooseWearableFragment();
        idle();
        RecyclerView grid = gateway.findViewById(R.id.single_scan_devices_list);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();

        assertTrue(screen(gateway) instanceof SingleScanFragment);
        assertEquals(DriverInfo.PO3.name(), ((TextView) gateway.findViewById(R.id.text_Title)).getText().toString());
    }

    @Test
    public void theSporadicEcgLeavesWhenNoEcgDeviceIsConfigured() throws Exception {
        DigistatGateway gateway = launch();
        gateway.showSporadicEcgFragment();
        idle();

        assertEquals(gateway.getString(R.string.device_not_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(gateway) instanceof MainFragment);
    }

    @Test
    public void theLiveEcgShowsTheDeviceAndListensToItsWaveform() throws Exception {
        DigistatGateway gateway = launch();
        WearableManager wearable = linkDemoDevice(gateway, "TEST_WF_DEVICE_1");
        Device device = wearable.getDeviceManager().getLinkedDevices().get(0);

        gateway.F0(device);
        idle();

        assertTrue(screen(gateway) instanceof ECGFragment);
        assertTrue(((TextView) gateway.findViewById(R.id.txtECGDevice)).getText().toString().endsWith(device.getInfo().name()));
        assertTrue(device.getWaveformObservers().getObservers().contains(screen(gateway)));
    }
}
