/*
 * Edits the gateway's configuration in a form screen: it reads the stored preferences into the
 * form widgets and into a set of working fields, and only writes the fields back to the
 * PreferenceManager when the user saves. The text watchers and switch listeners update the working
 * fields as the user edits, and hasDataChanged compares them with the stored values to decide
 * between saving, showing the discard dialog or simply going back. Changing the device serial
 * first generates and stores a QR bitmap of the trimmed serial before anything is saved. Changing
 * the server host or port restarts the app connection. In enterprise mode the location, emergency
 * number, host and port widgets are disabled and those fields are left out of both comparison and
 * saving. The connection manager is connected in onCreate and disconnected in onDestroy. The
 * progress view and the scroll view are always toggled as a pair, and the scroll view's visibility
 * acts as the busy flag for the click handlers.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorsaza.app.digistatgateway.DigistatGatewayBaseActivity;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.manager.app.AppManager;
import com.dorsaza.app.digistatgateway.manager.connection.ConnectionManager;
import com.dorsaza.app.digistatgateway.manager.system.SystemManager;
import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import com.dorsaza.app.digistatgateway.ui.helper.EmptyInputHelper;
import com.dorsaza.app.digistatgateway.ui.helper.RangeInputHelper;
import com.brirotro.sdk.barcode3.BarcodeGenerator;
import com.brirotro.sdk.barcode3.BitmapCallback;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.location2.PositionManager;
import com.brirotro.sdk.log.Logs;
import kotlin.text.StringsKt;
import com.brirotro.sdk.util5.DeviceUtils;
import com.brirotro.sdk.util5.QrBitmapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigSettingsFragment extends DigistatGatewayBaseFragment {
    /**
     * Log tag used by onDestroy when disconnecting fails.
     */
    private final String TAG = ConfigSettingsFragment.class.getSimpleName();

    /**
     * Must be set before onCreate, because onCreate calls connect() through getConnection, which
     * throws while this is still null.
     */
    public ConnectionManager connection;

    /**
     * These defaults only hold until onCreateView calls initOriginalPreferences, which overwrites
     * every working field with the stored value.
     */
    private boolean passwordProtected = true;
    private boolean passwordProtectedConfig = true;
    private boolean locationTracker;
    private boolean expertMode = true;

    @NotNull
    private String deviceSerial = "";

    @NotNull
    private String emergencyNumber = "";

    /**
     * A value of -1 means "no usable port": it is the initial value and is also what the port
     * watcher stores when the text does not parse as an integer, so isDataValid (which needs a
     * port above 0) rejects it whenever a host is set.
     */
    private int serverPort = -1;

    @NotNull
    private String serverHost = "";

    @NotNull
    private String phoneNumber = "";

    /**
     * Assigned in onCreateView; refreshLockTaskUI reads it, so that method must not run before the
     * view is created.
     */
    public AppCompatButton btnLockTaskMode;

    /**
     * Shown only while a QR code is being generated; always the inverse of viewScroll.
     */
    public View viewProgress;

    /**
     * Its visibility doubles as the "not busy" flag: the save, back and about handlers do nothing
     * while it is hidden.
     */
    public View viewScroll;

    public final boolean getPasswordProtected() {
        return passwordProtected;
    }

    public final boolean getPasswordProtectedConfig() {
        return passwordProtectedConfig;
    }

    public final boolean getLocationTracker() {
        return locationTracker;
    }

    public final boolean getExpertMode() {
        return expertMode;
    }

    @NotNull
    public final String getDeviceSerial() {
        return deviceSerial;
    }

    @NotNull
    public final String getEmergencyNumber() {
        return emergencyNumber;
    }

    public final int getServerPort() {
        return serverPort;
    }

    @NotNull
    public final String getServerHost() {
        return serverHost;
    }

    @NotNull
    public final String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int getMainContainer() {
        return R.id.content_settings;
    }

    public final void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public final void setPasswordProtectedConfig(boolean passwordProtectedConfig) {
        this.passwordProtectedConfig = passwordProtectedConfig;
    }

    public final void setLocationTracker(boolean locationTracker) {
        this.locationTracker = locationTracker;
    }

    public final void setExpertMode(boolean expertMode) {
        this.expertMode = expertMode;
    }

    public final void setDeviceSerial(@NotNull String deviceSerial) {
        Intrinsics.checkNotNullParameter(deviceSerial, "<set-?>");
        this.deviceSerial = deviceSerial;
    }

    public final void setEmergencyNumber(@NotNull String emergencyNumber) {
        Intrinsics.checkNotNullParameter(emergencyNumber, "<set-?>");
        this.emergencyNumber = emergencyNumber;
    }

    public final void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public final void setServerHost(@NotNull String serverHost) {
        Intrinsics.checkNotNullParameter(serverHost, "<set-?>");
        this.serverHost = serverHost;
    }

    public final void setPhoneNumber(@NotNull String phoneNumber) {
        Intrinsics.checkNotNullParameter(phoneNumber, "<set-?>");
        this.phoneNumber = phoneNumber;
    }

    /**
     * Lateinit-style getter: Intrinsics.throwUninitializedPropertyAccessException always throws,
     * so the return null after it is never reached. The getters for btnLockTaskMode, viewProgress
     * and viewScroll work the same way.
     */
    @NotNull
    public final ConnectionManager getConnection() {
        ConnectionManager connectionManager = this.connection;
        if (connectionManager != null) {
            return connectionManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("connection");
        return null;
    }

    public final void setConnection(@NotNull ConnectionManager connectionManager) {
        Intrinsics.checkNotNullParameter(connectionManager, "<set-?>");
        this.connection = connectionManager;
    }

    @NotNull
    public final AppCompatButton getBtnLockTaskMode() {
        AppCompatButton appCompatButton = this.btnLockTaskMode;
        if (appCompatButton != null) {
            return appCompatButton;
        }
        Intrinsics.throwUninitializedPropertyAccessException("btnLockTaskMode");
        return null;
    }

    public final void setBtnLockTaskMode(@NotNull AppCompatButton appCompatButton) {
        Intrinsics.checkNotNullParameter(appCompatButton, "<set-?>");
        this.btnLockTaskMode = appCompatButton;
    }

    @NotNull
    public final View getViewProgress() {
        View view = this.viewProgress;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewProgress");
        return null;
    }

    public final void setViewProgress(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.viewProgress = view;
    }

    @NotNull
    public final View getViewScroll() {
        View view = this.viewScroll;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewScroll");
        return null;
    }

    public final void setViewScroll(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.viewScroll = view;
    }

    /**
     * Any failure to connect, including an unset connection property, is caught here and ends the
     * hosting activity through finishWithError instead of leaving the screen open without a link.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        try {
            getConnection().connect();
        } catch (Exception e) {
            getGatewayActivity().finishWithError();
        }
    }

    /**
     * Disconnect errors are only logged, so tearing down the fragment never throws from here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getConnection().disconnect();
        } catch (Exception e) {
            String tag = this.TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            Logs.LogDispatcher.error(tag, "onDestroy::err " + e.getMessage());
        }
    }

    /**
     * Returns true on the first working field that differs from the given preferences. Strings are
     * compared exactly as typed, so a serial of "ABC " counts as changed against a stored "ABC"
     * even though saveData would store the trimmed "ABC".
     */
    public final boolean hasDataChanged(@NotNull PreferenceManager preferenceManager) {
        Intrinsics.checkNotNullParameter(preferenceManager, "preferenceManager");
        if (this.passwordProtected != preferenceManager.isPasswordProtected()) {
            return true;
        }
        if (this.passwordProtectedConfig != preferenceManager.isPasswordProtectedConfig()) {
            return true;
        }
        if (this.expertMode != preferenceManager.isExpertMode()) {
            return true;
        }
        if (!Intrinsics.areEqual(this.deviceSerial, preferenceManager.getDeviceSerial())) {
            return true;
        }
        if (!Intrinsics.areEqual(this.phoneNumber, preferenceManager.getPhoneNumber())) {
            return true;
        }
        // Enterprise mode is read from the activity's preferences, not from the argument. When it
        // is on, the four fields below are skipped, which matches saveData not writing them.
        if (!getGatewayActivity().getPreferences().isEnterpriseMode()) {
            if (this.locationTracker != preferenceManager.isLocationTracker()) {
                return true;
            }
            if (!Intrinsics.areEqual(this.emergencyNumber, preferenceManager.getEmergencyNumber())) {
                return true;
            }
            if (!Intrinsics.areEqual(this.serverHost, preferenceManager.getServerHost())) {
                return true;
            }
            if (this.serverPort != preferenceManager.getServerPort()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The QR code only needs regenerating when the serial differs from the stored one. This is an
     * exact string match, so whitespace-only edits also count as a change.
     */
    public final boolean hasQRChanged() {
        return !Intrinsics.areEqual(this.deviceSerial, getGatewayActivity().getPreferences().getDeviceSerial());
    }

    /**
     * The serial must be non-blank after trimming. For example, "  " is rejected while " A1 "
     * passes.
     */
    private final boolean isDataValid() {
        if (StringsKt.trim(this.deviceSerial).toString().length() == 0) {
            return false;
        }
        // The form is valid if enterprise mode is on, or the trimmed host is empty, or the port is
        // above 0. For example, host "gw" with port -1 is invalid; host "gw" with port 8080 is
        // valid; a blank host is valid whatever the port is.
        return getGatewayActivity().getPreferences().isEnterpriseMode() || StringsKt.trim(this.serverHost).toString().length() <= 0 || this.serverPort > 0;
    }

    /**
     * Writes the working fields into the given preferences. The serial and host are stored
     * trimmed; the phone and emergency numbers are stored as typed.
     */
    public final void saveData(@NotNull PreferenceManager preferenceManager) {
        Intrinsics.checkNotNullParameter(preferenceManager, "preferenceManager");
        preferenceManager.setPasswordProtected(this.passwordProtected);
        preferenceManager.setPasswordProtectedConfig(this.passwordProtectedConfig);
        preferenceManager.setExpertMode(this.expertMode);
        preferenceManager.setDeviceSerial(StringsKt.trim(this.deviceSerial).toString());
        preferenceManager.setPhoneNumber(this.phoneNumber);
        if (!getGatewayActivity().getPreferences().isEnterpriseMode()) {
            // This must be computed before setServerHost and setServerPort overwrite the stored
            // values, otherwise it would always compare the new values with themselves. The
            // trimmed host is compared, so "gw " against a stored "gw" with the same port does not
            // count as a move.
            boolean moved = !StringsKt.trim(this.serverHost).toString().equals(preferenceManager.getServerHost())
                    || this.serverPort != preferenceManager.getServerPort();
            preferenceManager.setLocationTracker(this.locationTracker);
            preferenceManager.setEmergencyNumber(this.emergencyNumber);
            preferenceManager.setServerHost(StringsKt.trim(this.serverHost).toString());
            preferenceManager.setServerPort(this.serverPort);
            // The live link moves to a new server address at once.
            AppManager app = getManager();
            // The restart is skipped when getManager() returns null; the new address is still
            // saved either way.
            if (moved && app != null) {
                app.getConnectionManager().restart();
            }
        }
    }

    /**
     * Copies every stored value into the working fields so that hasDataChanged starts out false.
     * onCreateView calls it last, after all the widgets have been filled, which also undoes the
     * phoneNumber assignment made earlier in that method.
     */
    public final void initOriginalPreferences(@NotNull PreferenceManager preferenceManager) {
        Intrinsics.checkNotNullParameter(preferenceManager, "preferenceManager");
        this.passwordProtected = preferenceManager.isPasswordProtected();
        this.passwordProtectedConfig = preferenceManager.isPasswordProtectedConfig();
        this.locationTracker = preferenceManager.isLocationTracker();
        this.expertMode = preferenceManager.isExpertMode();
        this.deviceSerial = preferenceManager.getDeviceSerial();
        this.emergencyNumber = preferenceManager.getEmergencyNumber();
        this.serverHost = preferenceManager.getServerHost();
        this.serverPort = preferenceManager.getServerPort();
        this.phoneNumber = preferenceManager.getPhoneNumber();
    }

    /**
     * Returns false when there is nothing unsaved; otherwise it shows the discard dialog and
     * returns true.
     */
    @Override
    public boolean handleBackPress() {
        if (!hasDataChanged(getGatewayActivity().getPreferences())) {
            return false;
        }
        getGatewayActivity().showDiscardDialog();
        return true;
    }

    /**
     * Navigates back only while the form is shown. onCreateView wires the same fabBack button
     * through initSettingsFab instead, whose handler checks for unsaved changes first.
     */
    @Override
    public void initBackFab(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "rootView");
        View fabBack = view.findViewById(R.id.fabBack);
        if (fabBack != null) {
            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    onBackFabClick(ConfigSettingsFragment.this, clickedView);
                }
            });
        }
    }

    private static final void onBackFabClick(ConfigSettingsFragment configSettingsFragment, View view) {
        if (configSettingsFragment.getViewScroll().getVisibility() == View.VISIBLE) {
            configSettingsFragment.getGatewayActivity().navigateBack();
        }
    }

    /**
     * Attaches the unsaved-change check to the fabBack button. onCreateView uses this instead of
     * initBackFab.
     */
    public final void initSettingsFab(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "rootView");
        View fabBack = view.findViewById(R.id.fabBack);
        if (fabBack != null) {
            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    onSettingsFabClick(ConfigSettingsFragment.this, clickedView);
                }
            });
        }
    }

    /**
     * Unlike onBackFabClick, this does not look at the progress state. It shows the discard dialog
     * whenever the working fields differ from the stored preferences, and otherwise goes straight
     * back.
     */
    private static final void onSettingsFabClick(final ConfigSettingsFragment configSettingsFragment, View view) {
        if (configSettingsFragment.hasDataChanged(configSettingsFragment.getGatewayActivity().getPreferences())) {
            configSettingsFragment.getGatewayActivity().showDiscardDialog();
        } else {
            configSettingsFragment.getGatewayActivity().navigateBack();
        }
    }

    public final void initSaveFab(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "rootView");
        View fabSave = view.findViewById(R.id.fabSave);
        Intrinsics.checkNotNullExpressionValue(fabSave, "findViewById(...)");
        ((FloatingActionButton) fabSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                ConfigSettingsFragment.onSaveFabClick(ConfigSettingsFragment.this, clickedView);
            }
        });
    }

    /**
     * Validation runs first, then the "no change" check, then the save. This order means an
     * invalid form always shows the invalid-data message, even when nothing was edited.
     */
    private static final void onSaveFabClick(final ConfigSettingsFragment configSettingsFragment, View view) {
        // showProgress hides the scroll view while a QR code is generated, so a second tap cannot
        // start another save.
        if (configSettingsFragment.getViewScroll().getVisibility() != View.VISIBLE) {
            return;
        }
        if (!configSettingsFragment.isDataValid()) {
            DigistatGatewayBaseActivity gatewayActivity = configSettingsFragment.getGatewayActivity();
            String message = configSettingsFragment.getString(R.string.settings_invalid_data);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            gatewayActivity.showMessage(message);
        } else if (!configSettingsFragment.hasDataChanged(configSettingsFragment.getGatewayActivity().getPreferences())) {
            DigistatGatewayBaseActivity gatewayActivity = configSettingsFragment.getGatewayActivity();
            String message = configSettingsFragment.getString(R.string.settings_no_change);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            gatewayActivity.showMessage(message);
            configSettingsFragment.getGatewayActivity().navigateBack();
        } else {
            // A changed serial takes the asynchronous path: nothing is saved until the QR bitmap
            // exists. An unchanged serial saves at once, further below.
            if (configSettingsFragment.hasQRChanged()) {
                configSettingsFragment.showProgress();
                BarcodeGenerator barcodeGenerator = new BarcodeGenerator();
                Context applicationContext = configSettingsFragment.getGatewayActivity().getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // The QR code encodes the trimmed serial, the same text that saveData will store;
                // 256 is passed as the size argument.
                barcodeGenerator.generateQrCodeAsync(applicationContext, StringsKt.trim(configSettingsFragment.deviceSerial).toString(), 256, new BitmapCallback() {
                    @Override
                    public void onCompleted(Bitmap bitmap) {
                        // A null bitmap saves nothing and does not navigate away, so the user's
                        // edits remain in the form and can be saved again.
                        if (bitmap != null) {
                            Context callbackContext = configSettingsFragment.getGatewayActivity().getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(callbackContext, "getApplicationContext(...)");
                            QrBitmapUtils.Companion.saveQrBitmap(callbackContext, bitmap);
                            configSettingsFragment.saveData(configSettingsFragment.getGatewayActivity().getPreferences());
                            DigistatGatewayBaseActivity gatewayActivity = configSettingsFragment.getGatewayActivity();
                            String message = configSettingsFragment.getString(R.string.settings_saved);
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                            gatewayActivity.showMessage(message);
                            configSettingsFragment.getGatewayActivity().navigateBack();
                        }
                        // Runs on both outcomes, which brings back the scroll view and with it the
                        // save, back and about handlers.
                        configSettingsFragment.hideProgress();
                    }
                });
                return;
            }
            // Synchronous save path for when the serial is unchanged; no QR bitmap is written.
            configSettingsFragment.saveData(configSettingsFragment.getGatewayActivity().getPreferences());
            DigistatGatewayBaseActivity gatewayActivity = configSettingsFragment.getGatewayActivity();
            String message = configSettingsFragment.getString(R.string.settings_saved);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            gatewayActivity.showMessage(message);
            configSettingsFragment.getGatewayActivity().navigateBack();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Each switch and text field below is filled from the stored preferences before its
        // listener is attached, so filling it does not trigger the listener or change the working
        // fields.
        final View rootView = layoutInflater.inflate(R.layout.fragment_config_settings, viewGroup, false);
        SwitchCompat passwordSwitch = (SwitchCompat) rootView.findViewById(R.id.switchPassword);
        final SwitchCompat configSwitch = (SwitchCompat) rootView.findViewById(R.id.switchConfig);
        SwitchCompat locationSwitch = (SwitchCompat) rootView.findViewById(R.id.switchLocation);
        final SwitchCompat modeSwitch = (SwitchCompat) rootView.findViewById(R.id.switchMode);
        View emergencyPhoneView = rootView.findViewById(R.id.edtEmergencyPhone);
        Intrinsics.checkNotNullExpressionValue(emergencyPhoneView, "findViewById(...)");
        final EditText emergencyPhoneEdit = (EditText) emergencyPhoneView;
        View deviceSerialInputView = rootView.findViewById(R.id.inputDeviceSerial);
        Intrinsics.checkNotNullExpressionValue(deviceSerialInputView, "findViewById(...)");
        final TextInputLayout deviceSerialInput = (TextInputLayout) deviceSerialInputView;
        View deviceSerialEditView = rootView.findViewById(R.id.edtDeviceSerial);
        Intrinsics.checkNotNullExpressionValue(deviceSerialEditView, "findViewById(...)");
        final TextInputEditText deviceSerialEdit = (TextInputEditText) deviceSerialEditView;
        View serverHostInputView = rootView.findViewById(R.id.inputServerHost);
        Intrinsics.checkNotNullExpressionValue(serverHostInputView, "findViewById(...)");
        final TextInputLayout serverHostInput = (TextInputLayout) serverHostInputView;
        View serverHostEditView = rootView.findViewById(R.id.edtServerHost);
        Intrinsics.checkNotNullExpressionValue(serverHostEditView, "findViewById(...)");
        final TextInputEditText serverHostEdit = (TextInputEditText) serverHostEditView;
        View serverPortInputView = rootView.findViewById(R.id.inputServerPort);
        Intrinsics.checkNotNullExpressionValue(serverPortInputView, "findViewById(...)");
        final TextInputLayout serverPortInput = (TextInputLayout) serverPortInputView;
        View serverPortEditView = rootView.findViewById(R.id.edtServerPort);
        Intrinsics.checkNotNullExpressionValue(serverPortEditView, "findViewById(...)");
        final TextInputEditText serverPortEdit = (TextInputEditText) serverPortEditView;
        View aboutView = rootView.findViewById(R.id.btnAbout);
        Intrinsics.checkNotNullExpressionValue(aboutView, "findViewById(...)");
        ((AppCompatButton) aboutView).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ConfigSettingsFragment.onAboutClick(ConfigSettingsFragment.this, view);
            }
        });
        // The button must be assigned before refreshLockTaskUI runs, because getBtnLockTaskMode
        // throws while the field is unset.
        setBtnLockTaskMode((AppCompatButton) rootView.findViewById(R.id.btnLockTask));
        getBtnLockTaskMode().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ConfigSettingsFragment.onLockTaskClick(ConfigSettingsFragment.this, view);
            }
        });
        refreshLockTaskUI();
        // The form starts visible with no progress view shown, so the click handlers are active
        // from the start.
        setViewProgress(rootView.findViewById(R.id.viewSettingsProgress));
        getViewProgress().setVisibility(View.GONE);
        setViewScroll(rootView.findViewById(R.id.viewSettingsScroll));
        getViewScroll().setVisibility(View.VISIBLE);
        // Each switch handler only copies its new state into the matching working field; the
        // location handler also starts a settings check.
        passwordSwitch.setChecked(getGatewayActivity().getPreferences().isPasswordProtected());
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ConfigSettingsFragment.onPasswordSwitched(ConfigSettingsFragment.this, compoundButton, isChecked);
            }
        });
        configSwitch.setChecked(getGatewayActivity().getPreferences().isPasswordProtectedConfig());
        configSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ConfigSettingsFragment.onConfigPasswordSwitched(ConfigSettingsFragment.this, compoundButton, isChecked);
            }
        });
        locationSwitch.setChecked(getGatewayActivity().getPreferences().isLocationTracker());
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ConfigSettingsFragment.onLocationSwitched(ConfigSettingsFragment.this, compoundButton, isChecked);
            }
        });
        modeSwitch.setChecked(getGatewayActivity().getPreferences().isExpertMode());
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ConfigSettingsFragment.onModeSwitched(ConfigSettingsFragment.this, compoundButton, isChecked);
            }
        });
        // The emergency number is copied on every keystroke without trimming or checking.
        emergencyPhoneEdit.setText(getGatewayActivity().getPreferences().getEmergencyNumber());
        emergencyPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(@NotNull Editable editable) {
                Intrinsics.checkNotNullParameter(editable, "s");
            }

            @Override
            public void beforeTextChanged(@NotNull CharSequence text, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(text, "s");
            }

            @Override
            public void onTextChanged(@NotNull CharSequence text, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(text, "s");
                ConfigSettingsFragment.this.setEmergencyNumber(text.toString());
            }
        });
        // The error is set once here for the initial text, because the watcher added below only
        // reacts to later edits.
        deviceSerialEdit.setText(getGatewayActivity().getPreferences().getDeviceSerial());
        if (StringsKt.trim(String.valueOf(deviceSerialEdit.getText())).length() == 0) {
            deviceSerialInput.setError(getString(R.string.settings_error_empty));
        } else {
            deviceSerialInput.setError(null);
        }
        deviceSerialEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(@NotNull Editable editable) {
                Intrinsics.checkNotNullParameter(editable, "s");
            }

            @Override
            public void beforeTextChanged(@NotNull CharSequence text, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(text, "s");
            }

            @Override
            public void onTextChanged(@NotNull CharSequence text, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(text, "s");
                ConfigSettingsFragment.this.setDeviceSerial(text.toString());
                // Uses the same blank check as isDataValid: whitespace-only input shows the
                // empty-field error.
                if (StringsKt.trim(text).length() == 0) {
                    deviceSerialInput.setError(ConfigSettingsFragment.this.getString(R.string.settings_error_empty));
                } else {
                    deviceSerialInput.setError(null);
                }
            }
        });
        // The server host follows the same pattern as the serial: an initial error check, then a
        // watcher that updates both the field and the error.
        serverHostEdit.setText(getGatewayActivity().getPreferences().getServerHost());
        if (StringsKt.trim(String.valueOf(serverHostEdit.getText())).length() == 0) {
            serverHostInput.setError(getString(R.string.settings_error_empty));
        } else {
            serverHostInput.setError(null);
        }
        serverHostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(@NotNull Editable editable) {
                Intrinsics.checkNotNullParameter(editable, "s");
            }

            @Override
            public void beforeTextChanged(@NotNull CharSequence text, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(text, "s");
            }

            @Override
            public void onTextChanged(@NotNull CharSequence text, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(text, "s");
                ConfigSettingsFragment.this.setServerHost(text.toString());
                if (StringsKt.trim(text).length() == 0) {
                    serverHostInput.setError(ConfigSettingsFragment.this.getString(R.string.settings_error_empty));
                } else {
                    serverHostInput.setError(null);
                }
            }
        });
        // A stored port of 0 or below leaves the field empty and shows the empty-field error. Both
        // the negative and the zero branch set that same error.
        int serverPort = getGatewayActivity().getPreferences().getServerPort();
        if (serverPort > 0) {
            serverPortEdit.setText(String.valueOf(serverPort));
        }
        if (serverPort < 0) {
            serverPortInput.setError(getString(R.string.settings_error_empty));
        } else if (serverPort == 0) {
            serverPortInput.setError(getString(R.string.settings_error_empty));
        } else {
            serverPortInput.setError(null);
        }
        // The three watchers are added in this order. The first two are given the field and its
        // layout, with 1 and 65535 passed as the bounds to the range helper. The last one updates
        // the working port.
        serverPortEdit.addTextChangedListener(new RangeInputHelper<>(serverPortEdit, serverPortInput, 1, 65535));
        serverPortEdit.addTextChangedListener(new EmptyInputHelper(serverPortEdit, serverPortInput));
        serverPortEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(@NotNull Editable editable) {
                Intrinsics.checkNotNullParameter(editable, "s");
            }

            @Override
            public void beforeTextChanged(@NotNull CharSequence text, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(text, "s");
            }

            @Override
            public void onTextChanged(@NotNull CharSequence text, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(text, "s");
                // Integer.valueOf is applied to the raw text. For example, "8080" gives 8080, and
                // "99999" also parses and is stored, so isDataValid, which only checks for a value
                // above 0, would accept it.
                try {
                    Number number = Integer.valueOf(text.toString());
                    Intrinsics.checkNotNullExpressionValue(number, "valueOf(...)");
                    ConfigSettingsFragment.this.setServerPort(number.intValue());
                } catch (Exception e) {
                    // Empty or non-numeric text such as "" or "80a" throws, and the port becomes
                    // -1.
                    ConfigSettingsFragment.this.setServerPort(-1);
                }
            }
        });
        // The phone number row is only changed when a SIM is present. If there is no context or no
        // SIM, its visibility stays as the layout defines it and phoneNumber is left alone.
        Context context = getContext();
        if (context != null) {
            DeviceUtils.Companion companion = DeviceUtils.Companion;
            if (companion.hasSimCard(context)) {
                // The manual phone field is shown only when the device does not report its own
                // number; the typed value then goes into phoneNumber on every keystroke.
                if (companion.getDevicePhoneNumber(context).length() == 0) {
                    phoneNumber = getGatewayActivity().getPreferences().getPhoneNumber();
                    View phoneLayout = rootView.findViewById(R.id.layoutPhoneNumber);
                    if (phoneLayout != null) {
                        phoneLayout.setVisibility(View.VISIBLE);
                    }
                    TextView textView = (EditText) rootView.findViewById(R.id.edtPhoneNumber);
                    if (textView != null) {
                        textView.setText(phoneNumber);
                        textView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(@NotNull Editable editable) {
                            }

                            @Override
                            public void beforeTextChanged(@NotNull CharSequence text, int start, int count, int after) {
                                Intrinsics.checkNotNullParameter(text, "p0");
                            }

                            @Override
                            public void onTextChanged(@NotNull CharSequence text, int start, int before, int count) {
                                Intrinsics.checkNotNullParameter(text, "s");
                                ConfigSettingsFragment.this.setPhoneNumber(text.toString());
                            }
                        });
                    }
                } else {
                    // When the SIM reports a number, the stored phone number is cleared at once,
                    // before any save, and the row is hidden. Because initOriginalPreferences runs
                    // afterwards, the cleared value also becomes the baseline for hasDataChanged.
                    getGatewayActivity().getPreferences().setPhoneNumber("");
                    phoneNumber = "";
                    View phoneLayout = rootView.findViewById(R.id.layoutPhoneNumber);
                    if (phoneLayout != null) {
                        phoneLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        Intrinsics.checkNotNull(rootView);
        initSettingsFab(rootView);
        initSaveFab(rootView);
        initOriginalPreferences(getGatewayActivity().getPreferences());
        // The widgets disabled here are the same fields that hasDataChanged and saveData skip in
        // enterprise mode. The stored values for them are still loaded and displayed.
        if (getGatewayActivity().getPreferences().isEnterpriseMode()) {
            locationSwitch.setEnabled(false);
            emergencyPhoneEdit.setEnabled(false);
            serverHostEdit.setEnabled(false);
            serverHostInput.setEnabled(false);
            serverPortEdit.setEnabled(false);
            serverPortInput.setEnabled(false);
        }
        return rootView;
    }

    /**
     * The about screen is ignored while a QR code is being generated.
     */
    private static final void onAboutClick(ConfigSettingsFragment configSettingsFragment, View view) {
        if (configSettingsFragment.getViewScroll().getVisibility() == View.VISIBLE) {
            configSettingsFragment.getGatewayActivity().openAbout();
        }
    }

    /**
     * The click only stops lock task mode when the device is actually in it. It then re-checks the
     * state, so the button hides once the mode has ended.
     */
    private static final void onLockTaskClick(ConfigSettingsFragment configSettingsFragment, View view) {
        Context applicationContext = configSettingsFragment.getGatewayActivity().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        if (DeviceUtils.Companion.isInLockTaskMode(applicationContext)) {
            configSettingsFragment.getGatewayActivity().stopLockTask();
        }
        configSettingsFragment.refreshLockTaskUI();
    }

    /**
     * The button is visible only while the device is in lock task mode, and its click only leaves
     * that mode.
     */
    public final void refreshLockTaskUI() {
        Context applicationContext = getGatewayActivity().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        if (DeviceUtils.Companion.isInLockTaskMode(applicationContext)) {
            getBtnLockTaskMode().setVisibility(View.VISIBLE);
        } else {
            getBtnLockTaskMode().setVisibility(View.GONE);
        }
    }

    /**
     * Like the other switch handlers, this only changes the working field. The preference is
     * written later by saveData.
     */
    private static final void onPasswordSwitched(ConfigSettingsFragment configSettingsFragment, CompoundButton compoundButton, boolean passwordProtected) {
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        configSettingsFragment.passwordProtected = passwordProtected;
    }

    private static final void onConfigPasswordSwitched(ConfigSettingsFragment configSettingsFragment, CompoundButton compoundButton, boolean passwordProtectedConfig) {
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        configSettingsFragment.passwordProtectedConfig = passwordProtectedConfig;
    }

    /**
     * Turning tracking on asks the position manager to check the location settings against the
     * activity. Turning it off only updates the field. Nothing happens if getSystem or
     * getPositionManager returns null.
     */
    private static final void onLocationSwitched(ConfigSettingsFragment configSettingsFragment, CompoundButton compoundButton, boolean locationTracker) {
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        configSettingsFragment.locationTracker = locationTracker;
        if (locationTracker) {
            try {
                SystemManager system = configSettingsFragment.getSystem();
                if (system != null) {
                    PositionManager positionManager = system.getPositionManager();
                    if (positionManager != null) {
                        positionManager.checkLocationSettings(configSettingsFragment.getGatewayActivity());
                    }
                }
            } catch (Exception e) {
                // The location settings check is best effort; failures leave the switch as set.
            }
        }
    }

    private static final void onModeSwitched(ConfigSettingsFragment configSettingsFragment, CompoundButton compoundButton, boolean expertMode) {
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        configSettingsFragment.expertMode = expertMode;
    }

    /**
     * Restores the form after QR generation; onSaveFabClick relies on the scroll view being
     * visible again before it will accept another save.
     */
    final void hideProgress() {
        getViewProgress().setVisibility(View.GONE);
        getViewScroll().setVisibility(View.VISIBLE);
    }

    /**
     * Hides the form so that the save, back and about handlers ignore taps until hideProgress
     * runs.
     */
    private final void showProgress() {
        getViewProgress().setVisibility(View.VISIBLE);
        getViewScroll().setVisibility(View.GONE);
    }
}
