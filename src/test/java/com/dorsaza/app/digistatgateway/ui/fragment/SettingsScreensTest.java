/*
 * Robolectric tests drive the gateway's settings, QR-code and about screens through real views and
 * dialogs. They check the outcome through preferences, the message bus and a local HospitalServer.
 * Each test launches the app through the shared base class and opens a screen through the
 * activity's own entry points. After every click it drains the main looper with idle(), so that
 * dialogs and fragment changes are in place before any assertion.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.message4.NetworkUnavailableMessage;
import com.brirotro.sdk.util5.QrBitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends GatewayScreens {

    /**
     * Answers the password prompt: it fills the text field of the most recent dialog, presses the
     * positive button and idles. It assumes that the prompt is the latest dialog shown.
     */
    private void enterPassword(String password) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Polls for up to 200 rounds of idle plus a 50 ms sleep, about 10 s, because the link works on
     * its own thread. It returns true only when the first line the server received starts with
     * ClientAuth_RQ.
     */
    private static boolean authenticated(HospitalServer server) throws InterruptedException {
        for (int i = 0; i < 200 && server.received.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        return !server.received.isEmpty() && server.received.get(0).startsWith("ClientAuth_RQ");
    }

    @Test
    public void settingsAskThePasswordAndMoveTheLinkToASavedServerAddress() throws Exception {
        HospitalServer first = server();
        HospitalServer second = server();
        PreferenceManager preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
        preferences.setDeviceSerial("GW-7");
        preferences.setServerHost("127.0.0.1");
        preferences.setServerPort(first.getPort());
        DigistatGateway gateway = launch();
        try {
            assertTrue(authenticated(first));

            // closed unchanged, the screen leaves the live link and the home screen as they were
            gateway.openSettings();
            enterPassword(gateway.getApplication().getString(R.string.settings_password));
            gateway.handleBack();
            idle();
            // No NetworkUnavailableMessage on the bus shows that backing out of settings without
            // saving kept the link to the first server.
            assertFalse(MessageBus.Companion.all().stream().anyMatch(m -> m instanceof NetworkUnavailableMessage));

            gateway.openSettings();
            // the keyboard's Done, or an action without a key event, leaves the password asked
            EditText password = ShadowDialog.getLatestDialog().findViewById(R.id.dialogEditText);
            password.onEditorAction(EditorInfo.IME_ACTION_DONE);
            password.onEditorAction(EditorInfo.IME_NULL);
            // Neither editor action submitted the password, so the same prompt is still open for
            // the button press below.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            enterPassword(gateway.getApplication().getString(R.string.settings_password));
            assertTrue(screen(gateway) instanceof ConfigSettingsFragment);
            ((EditText) gateway.findViewById(R.id.edtServerPort)).setText(String.valueOf(second.getPort()));
            gateway.findViewById(R.id.fabSave).performClick();
            idle();

            // Saving stores the new port, leaves the configuration screen and relinks.
            // authenticated(second) needs ClientAuth_RQ as the second server's first line.
            assertEquals(second.getPort(), preferences.getServerPort());
            assertFalse(screen(gateway) instanceof ConfigSettingsFragment);
            assertTrue(authenticated(second));
        } finally {
            gateway.getAppManager().getConnectionManager().release();
            first.close();
            second.close();
        }
    }

    @Test
    public void aWrongPasswordKeepsTheSettingsClosed() throws Exception {
        DigistatGateway gateway = launch();

        gateway.openSettings();
        // The wrong password is sent through the same button as the right one, so the text is the
        // only difference.
        enterPassword("0000");

        assertFalse(screen(gateway) instanceof ConfigSettingsFragment);
    }

    private String text(DigistatGateway gateway, int id) {
        return ((TextView) gateway.findViewById(id)).getText().toString();
    }

    @Test
    public void theQrScreenShowsTheStoredCodeWithTheGatewayCode() throws Exception {
        DigistatGateway gateway = launch();
        gateway.showQrCode();
        idle();
        assertEquals(gateway.getString(R.string.hint_missing_qr), text(gateway, R.id.txtQR));

        new PreferenceManager(gateway).setDeviceSerial("GW-9");
        // Any 8 by 8 bitmap counts as a stored code. The screen is left and reopened so that it
        // reads the new serial and bitmap.
        QrBitmapUtils.Companion.saveQrBitmap(gateway, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        gateway.handleBack();
        gateway.showQrCode();
        idle();
        assertEquals(gateway.getString(R.string.hint_qr), text(gateway, R.id.txtQR));
        // The content line is the qr_content resource formatted with the serial, here "GW-9".
        assertEquals(String.format(gateway.getString(R.string.qr_content), "GW-9"), text(gateway, R.id.txtQRContent));
    }

    @Test
    public void aboutWithoutProductDataSaysSoAndShowsTheLicence() throws Exception {
        DigistatGateway gateway = launch();
        gateway.openAbout();
        idle();
        assertEquals(gateway.getString(R.string.app_about_product_not_found), text(gateway, R.id.txtAboutVersion));

        gateway.findViewById(R.id.txtAboutLicense).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
