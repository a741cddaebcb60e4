/*
 * Hosts every screen of the gateway app in one container and ties the screens to the background
 * gateway service. The activity starts the service once the permission request is settled, but
 * binds it only when a screen calls ensureServiceBound; the connection then stores the service and
 * tells each attached screen. getAppManager and getSystemManager return null until that happens,
 * so screens that need them open through showWithManager. Home is the root with no back-stack
 * entry, and every other screen is pushed above it.
 */
package com.dorsaza.app.digistatgateway;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brirotro.sdk.core3.WakeLockController;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.service.ServiceController;
import com.dorsaza.app.digistatgateway.manager.app.AppManager;
import com.dorsaza.app.digistatgateway.manager.connection.ConnectionManager;
import com.dorsaza.app.digistatgateway.manager.system.SystemManager;
import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService;
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog;
import com.dorsaza.app.digistatgateway.ui.fragment.AboutFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.ChooseWearableFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.ConfigSettingsFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.ConfigWearableFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.DigistatGatewayBaseFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.ECGFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.GlucometerFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.MainExpertFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.MainFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.ParametersExpertFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.ParametersFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.PressureFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.PulseOximeterFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.QRFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.SingleScanFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.SporadicEcgFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.TemperatureFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.UserInputFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.WeightScaleFragment;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The launcher activity and the host of every screen. It asks for the runtime permissions, starts
 * the gateway service in the foreground, binds it and hands its managers to the screens. Screens
 * switch only through the methods below.
 */
public class DigistatGateway extends DigistatGatewayBaseActivity {

    /**
     * Request code of the location settings resolution (FusedLocationFetcher).
     */
    public static final int RESOLVE_FAILURE_CODE = 9001;

    /**
     * Code of the permission dialog, distinct from RESOLVE_FAILURE_CODE, and the only code
     * onRequestPermissionsResult acts on.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 9002;

    private static final String TAG = DigistatGateway.class.getSimpleName();

    /**
     * Set by the connection and cleared on disconnect; while it is null the manager getters return
     * null.
     */
    @Nullable private DigistatGatewayService service;

    /**
     * True from a successful bindService until onDestroy unbinds. It stays true across a
     * disconnect, because the system keeps the binding and reconnects it when the service comes
     * back.
     */
    private boolean bound;

    private PreferenceManager preferenceManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Without the service's own binder nothing is bound, and the next call binds again.
            if (!(binder instanceof DigistatGatewayService.LocalBinder)) {
                bound = false;
                return;
            }
            service = ((DigistatGatewayService.LocalBinder) binder).getService();
            // Screens that attached before the connection arrived are told now, so they can fetch
            // the managers.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DigistatGatewayBaseFragment) {
                    ((DigistatGatewayBaseFragment) fragment).onServiceAttached();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped. getAppManager then returns null, so serviceReady
            // shows the starting message again until onServiceConnected runs.
            service = null;
        }
    };

    /**
     * Values that the screens read from the settings.
     */
    public final class Settings {

        @NotNull
        public String getPhoneNumber() {
            // Read from preferenceManager on every call, so a Settings object holds no copy of the
            // value.
            return preferenceManager.getPhoneNumber();
        }

        /**
         * The code shown under the QR image, which encodes the device serial.
         */
        @NotNull
        public String getGatewayCode() {
            return preferenceManager.getDeviceSerial();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digistat_gateway);
        preferenceManager = new PreferenceManager(this);
        String[] missing = missingPermissions();
        // An empty array means every wanted permission is granted, so the service starts at once.
        // Otherwise it starts in onRequestPermissionsResult after the user answers.
        if (missing.length == 0) {
            startGatewayService();
        } else {
            requestPermissions(missing, PERMISSIONS_REQUEST_CODE);
        }
        // Runs after each back-stack change. Example: the user turns expert mode on in the
        // settings and backs out; the count drops to 0 with MainFragment showing while
        // isExpertMode is true, so showHome swaps in MainExpertFragment. showHome adds no entry,
        // so the swap does not fire this listener again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Back on the home screen: it follows an expert mode changed in the settings.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0
                    && (currentFragment() instanceof MainExpertFragment) != preferenceManager.isExpertMode()) {
                showHome();
            }
        });
        // After a recreation the fragment manager restores the shown screen itself, so home is
        // added only on a fresh start; adding it again would replace the restored screen.
        if (savedInstanceState == null) {
            showHome();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service itself stops when location is not granted.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // grantResults is not read, so any answer to this request starts the service.
            startGatewayService();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only after a successful bind, because unbindService throws for a connection that
        // was never registered.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment current = currentFragment();
        // The shown screen handles back first; the activity acts only when that screen returns
        // false.
        if (current instanceof DigistatGatewayBaseFragment && ((DigistatGatewayBaseFragment) current).handleBackPress()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            handleBack();
        } else {
            // With an empty back stack home is showing, so the default handling closes the
            // activity.
            super.onBackPressed();
        }
    }

    private String[] missingPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        wanted.add(Manifest.permission.CALL_PHONE);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        wanted.add(Manifest.permission.CAMERA);
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, and
        // POST_NOTIFICATIONS only from API 33, so older systems are not asked for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Example: on API 30 with only the camera denied, the result is a one-entry array holding
        // Manifest.permission.CAMERA.
        return missing.toArray(new String[0]);
    }

    private void startGatewayService() {
        ServiceController.Companion.startService(this, new Intent(this, DigistatGatewayService.class));
    }

    /**
     * Binds the gateway service once; the screens call it when they attach. The binding does not
     * create the service: it connects once the foreground start has created it.
     */
    public void ensureServiceBound() {
        if (!bound) {
            // Flags 0, without BIND_AUTO_CREATE, is what keeps the binding from creating the
            // service. If bindService returns false, bound stays false and the next call tries
            // again.
            bound = bindService(new Intent(this, DigistatGatewayService.class), connection, 0);
        }
    }

    @Nullable
    public DigistatGatewayService getService() {
        return service;
    }

    @Nullable
    public AppManager getAppManager() {
        // Returns null before the connection arrives and after a disconnect. serviceReady treats a
        // non-null value as the sign that the service can be used.
        return service != null ? service.getManager() : null;
    }

    @Nullable
    public SystemManager getSystemManager() {
        return service != null ? service.getSystem() : null;
    }

    @NotNull
    public PreferenceManager getPreferences() {
        return preferenceManager;
    }

    /**
     * Returns the same instance as getPreferences, the one created in onCreate.
     */
    @NotNull
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    @NotNull
    public Settings getSettings() {
        // Each call makes a new Settings; it holds no values of its own and reads through to
        // preferenceManager.
        return new Settings();
    }

    @Nullable
    private Fragment currentFragment() {
        // Returns null before the first transaction commits, and the instanceof checks on its
        // result are false for null.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void showHome() {
        Fragment home = preferenceManager.isExpertMode() ? new MainExpertFragment() : new MainFragment();
        // replace without addToBackStack makes home the root, so the back-stack count stays 0
        // while home shows, as onBackPressed and the back-stack listener expect.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, home).commit();
    }

    private void show(@NotNull Fragment fragment) {
        // Each screen gets a back-stack entry, so handleBack returns to the screen that opened it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * True once the service's managers are at hand; otherwise the service is bound and the user is
     * told that it is starting.
     */
    private boolean serviceReady() {
        // Readiness is judged by the manager, not by bound, because a binding can exist while the
        // service is not yet connected or has disconnected.
        if (getAppManager() != null) {
            return true;
        }
        ensureServiceBound();
        showMessage(getString(R.string.service_starting));
        return false;
    }

    /**
     * Shows a screen that works on the service's managers, once the service is bound.
     */
    private void showWithManager(@NotNull Fragment fragment) {
        if (serviceReady()) {
            show(fragment);
        }
    }

    /**
     * Goes back one screen.
     */
    public void handleBack() {
        FragmentManager fragments = getSupportFragmentManager();
        // Guarded so a call on home does nothing. popBackStack is asynchronous, so the screen
        // changes after this method returns.
        if (fragments.getBackStackEntryCount() > 0) {
            fragments.popBackStack();
        }
    }

    /**
     * navigateBack and goBack only forward here, so any change to going back belongs in
     * handleBack.
     */
    public void navigateBack() {
        handleBack();
    }

    public void goBack() {
        handleBack();
    }

    /**
     * A screen found the service not bound yet: it is bound, and the screen is left.
     */
    public void handleMissingManager() {
        // The bind request and the message come first, then the screen that lacked the manager is
        // left. On home the pop does nothing.
        serviceReady();
        handleBack();
    }

    /**
     * Hides the black cover that is shown while the handset barcode scanner runs.
     */
    public void hideLoading() {
        View cover = findViewById(R.id.black_container);
        // findViewById returns null when the layout has no such view, and the call then does
        // nothing.
        if (cover != null) {
            cover.setVisibility(View.GONE);
        }
    }

    /**
     * showError and showErrorMessage both end in the same showMessage, with no separate treatment
     * for errors here.
     */
    public void showError(@NotNull String message) {
        showMessage(message);
    }

    public void showErrorMessage(@NotNull String message) {
        showMessage(message);
    }

    /**
     * showInfoDialog, showLicenseText and showEventResultDialog all show their text through
     * Dialog.Companion.info in the same way.
     */
    public void showInfoDialog(@NotNull String message) {
        Dialog.Companion.info(this, message);
    }

    public void showLicenseText(@NotNull String text) {
        Dialog.Companion.info(this, text);
    }

    public void showEventResultDialog(@NotNull String message) {
        Dialog.Companion.info(this, message);
    }

    public void onDialogCreated() {
        Logs.LogDispatcher.info(TAG, "events dialog created");
    }

    /**
     * Asks for the settings password when the given protection is on, then runs the action.
     */
    private void withPassword(boolean protectedByPassword, @NotNull Runnable action) {
        // With protection off the action runs at once, on the caller's thread, with no dialog.
        if (!protectedByPassword) {
            action.run();
            return;
        }
        // The callback is a Kotlin function that returns Unit, so the Java lambda must return
        // Unit.INSTANCE. After a wrong password the action is dropped and only a message is shown.
        Dialog.Companion.authenticate(this, getString(R.string.app_name), getString(R.string.psw_to_proceed), (dialog, success) -> {
            if (success) {
                action.run();
            } else {
                showMessage(getString(R.string.dialog_password_error));
            }
            return Unit.INSTANCE;
        });
    }

    public void openSettings() {
        // The password check comes first, then the service check. A correct password while the
        // service is still starting shows the starting message and opens nothing.
        withPassword(preferenceManager.isPasswordProtected(), () -> {
            if (serviceReady()) {
                ConfigSettingsFragment settings = new ConfigSettingsFragment();
                // A connection of the screen's own: connecting it must not replace the live link's.
                settings.setConnection(new ConnectionManager(this, new WakeLockController(this)));
                show(settings);
            }
        });
    }

    public void showSettingsFlow() {
        openSettings();
    }

    public void showDiscardDialog() {
        // The callback runs on confirmation and goes back one screen, so the unsaved data is left
        // behind.
        Dialog.Companion.ask(this, getString(R.string.unsaved_data_title), getString(R.string.unsaved_data_txt), () -> {
            navigateBack();
            return Unit.INSTANCE;
        });
    }

    /**
     * The settings screen could not start: the activity closes.
     */
    public void finishWithError() {
        // The result is set before finish, so a caller that started this activity for a result
        // gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * About, QR and the wearable chooser do not need the service, so they open through show with
     * no readiness check.
     */
    public void openAbout() {
        show(new AboutFragment());
    }

    public void showQrCode() {
        show(new QRFragment());
    }

    public void showConfigFlow() {
        // Uses the configuration's own password flag rather than the one openSettings checks, and
        // still needs the service after the password.
        withPassword(preferenceManager.isPasswordProtectedConfig(), () -> showWithManager(new ConfigWearableFragment()));
    }

    public void showChooseWearableFragment() {
        show(new ChooseWearableFragment());
    }

    public void selectDriver(@NotNull DriverInfo driverInfo) {
        SingleScanFragment scan = new SingleScanFragment();
        // The driver is set before the screen is shown, so the scan screen has it when it starts.
        scan.setCurrentDriverInfo(driverInfo);
        showWithManager(scan);
    }

    public void showParameters() {
        // The screen variant follows expert mode as it stands at the time of the call.
        showWithManager(preferenceManager.isExpertMode() ? new ParametersExpertFragment() : new ParametersFragment());
    }

    public void showParametersHome() {
        showParameters();
    }

    /**
     * Shows the live ECG of the given device.
     */
    public void showLiveEcg(@NotNull Device device) {
        ECGFragment ecg = new ECGFragment();
        // The device is set before the screen is shown, as with selectDriver.
        ecg.setDevice(device);
        showWithManager(ecg);
    }

    public void openManualInput() {
        showWithManager(new UserInputFragment());
    }

    public void showUserInputFragment() {
        openManualInput();
    }

    /**
     * Each measure method and its show alias push a new screen only when serviceReady passes;
     * otherwise only the starting message appears.
     */
    public void measurePressure() {
        showWithManager(new PressureFragment());
    }

    public void showPressureFragment() {
        measurePressure();
    }

    public void measureSpo2() {
        showWithManager(new PulseOximeterFragment());
    }

    public void showPulseOximeterFragment() {
        measureSpo2();
    }

    public void measureWeight() {
        showWithManager(new WeightScaleFragment());
    }

    public void showWeightScaleFragment() {
        measureWeight();
    }

    public void measureGlucose() {
        showWithManager(new GlucometerFragment());
    }

    public void showGlucometerFragment() {
        measureGlucose();
    }

    public void measureTemperature() {
        showWithManager(new TemperatureFragment());
    }

    public void showTemperatureFragment() {
        measureTemperature();
    }

    public void measureEcg() {
        showWithManager(new SporadicEcgFragment());
    }

    public void showSporadicEcgFragment() {
        measureEcg();
    }

    /**
     * The app has no spirometer screen.
     */
    public void measureSpirometer() {
        // Only a warning is logged; the screen does not change and the user is shown nothing.
        Logs.LogDispatcher.warn(TAG, "no spirometer screen");
    }

    public void showSpirometerFragment() {
        measureSpirometer();
    }
}
