/*
 * Drives one firmware update of a BLE device through the Nordic DFU library and reports it to
 * listeners and to the app-wide event bus. A caller configures the task with the fluent setters
 * and addListener, then calls startDfu, which announces the start, checks the file, registers this
 * object as the DFU progress listener for otaMac and launches DfuService. The DFU library then
 * calls the adapter methods here: progress is folded into one percentage and passed to the
 * OtaPoster, while the aborted, completed and error callbacks unregister the progress listener and
 * end the task through cancel, complete or fail. start opens the EventBus registration and the
 * Runnable queue, and each of those three endings closes both.
 */
package com.brirotro.sdk.ota;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.dfu.DfuService;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.connect.event.OTAEvent;
import com.brirotro.sdk.common.ble.exception.BleCode;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.FileUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.LogCommon;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * 对整体的升级过程的抽象
 */
public class OtaTask extends DfuProgressListenerAdapter implements Handler.Callback {

    public static final String TAG = "OTATask";

    /**
     * Message code for the main-thread handler; the base handleMessage ignores it and a subclass
     * uses it as its OTA timeout.
     */
    public static final int MSG_OTA_TIMEOUT = 0x1024;

    /**
     * When true, the start paths refuse a firmware file that isFileSupported rejects and fail with
     * code 4039 before any DFU work.
     */
    public boolean checkFile = true;

    /**
     * Controls only the global OTAEvent broadcasts and their debug logs; poster listeners are
     * notified either way.
     */
    public boolean postEvent = true;

    public OtaPoster poster;
    public OTAListener otaListener;
    public CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Serialized queue whose Runnables are handed to the computation scheduler; it is null
     * whenever the queue is not subscribed.
     */
    public Subject<Runnable> subscription;

    /**
     * Either firmwareFile or firmwareUri feeds the DFU zip; the supported-file check reads the
     * name of firmwareFile.
     */
    public File firmwareFile;
    public Uri firmwareUri;
    /**
     * Address and name that the DFU service targets; they default to the device's own id and name,
     * but a subclass may point them elsewhere.
     */
    public String otaMac;
    public String otaName;
    /**
     * Passed to the DFU initiator: true runs the service in the foreground with its notification,
     * and false disables the notification.
     */
    public boolean foreground;
    public Context context;
    public Device device;
    /**
     * Bound to the main looper, with this task as its callback.
     */
    public Handler handler;

    public OtaTask(@NonNull Context context, Device device) {
        this.context = context;
        this.device = device;

        // Each task owns its own poster, so listeners added through addListener hear only this
        // task's events.
        poster = new OtaPoster();
        poster.registerCallback(otaListener);
        handler = new Handler(Looper.getMainLooper(), this);

        // These defaults may be overridden later by the setters or by a subclass constructor.
        otaMac = device.getId();
        otaName = device.getName();
    }

    @Override
    public boolean handleMessage(@NonNull @NotNull Message msg) {
        return false;
    }

    @Subscribe
    public void onBluetoothStateChange(BluetoothStateEvent stateEvent) {
        if (stateEvent.state == BluetoothAdapter.STATE_OFF ||
                stateEvent.state == BluetoothAdapter.STATE_TURNING_OFF) {
            fail(BleCode.BLUETOOTH_NOT_ENABLED, "bluetooth not enable");
        }
    }

    public OtaTask setNotify(boolean foreground) {
        this.foreground = foreground;
        return this;
    }

    public OtaTask setFirmwareFile(File firmwareFile) {
        this.firmwareFile = firmwareFile;
        return this;
    }

    public OtaTask setFirmwareUri(Uri firmwareUri) {
        this.firmwareUri = firmwareUri;
        return this;
    }

    public OtaTask setOtaName(String name) {
        this.otaName = name;
        return this;
    }

    public OtaTask setOtaMac(String mac) {
        this.otaMac = mac;
        return this;
    }

    public OtaTask setCheckFile(boolean checkFile) {
        this.checkFile = checkFile;
        return this;
    }

    public OtaTask setPostEvent(boolean postEvent) {
        this.postEvent = postEvent;
        return this;
    }

    public String getTaskName() {
        return this.getClass().getSimpleName();
    }

    /**
     * The listener is registered on the poster, so it must be added before startDfu to hear
     * onStart.
     */
    public OtaTask addListener(OTAListener listener) {
        poster.registerCallback(listener);
        return this;
    }

    @Override
    public void onDeviceConnected(@NonNull String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDeviceConnected");
    }

    @Override
    public void onDeviceConnecting(@NonNull String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDeviceConnecting");
    }

    @Override
    public void onDeviceDisconnected(@NonNull String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDeviceDisconnected");
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDeviceDisconnecting");
    }

    @Override
    public void onDfuAborted(final String deviceAddress) {
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDfuAborted");
        cancel("dfu aborted");
    }

    @Override
    public void onDfuCompleted(final String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDfuCompleted");
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
        complete();
    }

    @Override
    public void onDfuProcessStarted(@NonNull String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDfuProcessStarted");
    }

    @Override
    public void onDfuProcessStarting(final String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onDfuProcessStarting");
        // Listeners see this service callback as onDfuStart, which is separate from the onStart
        // that start() sends earlier.
        poster.onDfuStart(device);
    }

    @Override
    public void onEnablingDfuMode(@NonNull String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onEnablingDfuMode");
    }

    @Override
    public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
        // The DFU library's error number becomes the failure code passed to listeners; errorType
        // is not passed on.
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onError: " + message);
        fail(error, message);
    }

    @Override
    public void onFirmwareValidating(@NonNull String deviceAddress) {
        LogUtils.w(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() + ", onFirmwareValidating");
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

        // overall progress across all firmware parts
        int progress = (int) ((currentPart - 1) * 1.0 * 100 / partsTotal + percent * 1.0 / partsTotal);

        LogUtils.v(TAG, LogCommon.getPrefix(otaMac, otaName) + ", " + getTaskName() +
                ", percent = " + percent + ", speed = " + speed + ", avgSpeed = " + avgSpeed + ", currentPart = " + currentPart +
                ", partsTotal = " + partsTotal + ", progress = " + progress);


        poster.onProgressChanged(device, progress);
    }

    public void subscribeQueue() {
        // toSerialized lets several threads call onNext on the subject; observeOn moves each
        // Runnable onto the computation scheduler, and the observer runs them one after another in
        // arrival order.
        subscription = PublishSubject.<Runnable>create().toSerialized();
        subscription
                .observeOn(Schedulers.computation())
                .subscribe(new Observer<Runnable>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Runnable runnable) {
                        runnable.run();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void unSubscribeQueue() {
        if (subscription != null) {
            // Completing the subject ends the stream before the reference is dropped; clear
            // disposes the subscription but leaves the container usable for the next start.
            subscription.onComplete();
            subscription = null;
        }
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }


    public void connectDevice(BluetoothConnectListener bleConnectListener) {
        // Six retries with a ten-second timeout each and no auto-connect; the listener is handed
        // to DeviceHub unchanged.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(6)
                .setConnectTimeout(10 * DateUtils.SECOND_IN_MILLIS)
                .setAutoConnect(false).build();

        LogUtils.d(TAG, LogCommon.getPrefix(device) + ", go to connect to device: " + device.getName());

        DeviceHub.getInstance().connectDevice(device, options, bleConnectListener);
    }

    public void startDfu() {
        // start runs before the file check, so listeners always get onStart, and a rejected file
        // is then reported through fail.
        start();
        if (checkFile && !isFileSupported()) {
            fail(4039, "not supported file: " + firmwareFile.getName());
            LogUtils.e(TAG, LogCommon.getPrefix(device) + ", not supported file: " + firmwareFile.getName());
            return;
        }
        // The progress listener is registered for otaMac before the service starts, so the
        // earliest DFU callbacks for that address reach this task.
        DfuServiceListenerHelper.registerProgressListener(VitalClient.getInstance().getAppContext(), this, otaMac);
        launchDfuService();
    }

    public boolean isFileSupported() {
        // Accepts every file here; subclasses narrow it by file name.
        return true;
    }

    public void launchDfuService() {
        // Five retries, bond not kept, no forced DFU, packet receipt notifications off, and
        // buttonless secure DFU allowed.
        final DfuServiceInitiator starter = new DfuServiceInitiator(otaMac)
                .setNumberOfRetries(5)
                .setDeviceName(otaName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // When no file is set, the path passed is null and firmwareUri is the only zip source.
        starter.setZip(firmwareUri, firmwareFile == null ? null : firmwareFile.getAbsolutePath());
        starter.setForeground(foreground);
        starter.setDisableNotification(!foreground);
        starter.start(VitalClient.getInstance().getAppContext(), DfuService.class);
    }

    public void cancel(String msg) {
        // Each ending tears down in the same order: leave the bus, close the queue, notify
        // listeners (which also clears them), then broadcast.
        unregisterBus();
        unSubscribeQueue();
        poster.onCancel(device, msg);
        if (postEvent) {
            LogUtils.d(TAG, LogCommon.getPrefix(device) + ", OTA onCancel: " + msg);
            EventBusHelper.getDefault().post(new OTAEvent(device.getId(), "OTA_CANCEL"));
        }
    }

    public void fail(int errorCode, String msg) {
        unregisterBus();
        unSubscribeQueue();
        poster.onError(device, errorCode, msg);
        if (postEvent) {
            LogUtils.d(TAG, LogCommon.getPrefix(device) + ", OTA onError: code = " + errorCode + ", msg = " + msg);
            EventBusHelper.getDefault().post(new OTAEvent(device.getId(), "OTA_ERROR"));
        }
    }

    public void complete() {
        unregisterBus();
        unSubscribeQueue();
        poster.onComplete(device);
        if (postEvent) {
            LogUtils.d(TAG, LogCommon.getPrefix(device) + ", OTA onComplete");
            EventBusHelper.getDefault().post(new OTAEvent(device.getId(), "OTA_COMPLETE"));
        }
    }

    public void start() {
        registerBus();
        subscribeQueue();
        poster.onStart(device);
        if (postEvent) {
            LogUtils.d(TAG, LogCommon.getPrefix(device) + ", OTA onStart");
            EventBusHelper.getDefault().post(new OTAEvent(device.getId(), "OTA_START"));
        }
    }

    public void registerBus() {
        EventBusHelper.register(this);
    }

    public void unregisterBus() {
        EventBusHelper.unregister(this);
    }

    /**
     * Treats the colon-separated address as one hex number and adds one; for example,
     * AA:BB:CC:DD:EE:FF becomes AABBCCDDEF00 and is formatted back as AA:BB:CC:DD:EF:00. Returns
     * null for empty input and whenever the result has fewer than 12 hex digits, such as an
     * address starting with 00; Long.valueOf throws NumberFormatException on non-hex characters.
     */
    public static String incrementMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        String hexDigits = mac.replace(":", "");
        long value = Long.valueOf(hexDigits, 16) + 1;
        String hex = Long.toHexString(value);
        if (hex.length() < 12) {
            return null;
        } else {
            String upperCase = hex.toUpperCase();
            String format = "%s:%s:%s:%s:%s:%s";
            return String.format(format, upperCase.substring(0, 2), upperCase.substring(2, 4), upperCase.substring(4, 6), upperCase.substring(6, 8), upperCase.substring(8, 10), upperCase.substring(10, 12));
        }
    }

    /**
     * Mirror of incrementMac that subtracts one, so AA:BB:CC:DD:EF:00 becomes AA:BB:CC:DD:EE:FF,
     * with the same null results for empty input or for fewer than 12 hex digits.
     */
    public static String decrementMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        String hexDigits = mac.replace(":", "");
        long value = Long.valueOf(hexDigits, 16) - 1;
        String hex = Long.toHexString(value);
        if (hex.length() < 12) {
            return null;
        } else {
            String upperCase = hex.toUpperCase();
            String format = "%s:%s:%s:%s:%s:%s";
            return String.format(format, upperCase.substring(0, 2), upperCase.substring(2, 4), upperCase.substring(4, 6), upperCase.substring(6, 8), upperCase.substring(8, 10), upperCase.substring(10, 12));
        }
    }

    /**
     * Copies the named asset to android_assets under the app's files directory and returns that
     * path; an IOException is only printed, so the path is returned whether or not the copy
     * succeeded.
     */
    public static String copyAsset(String fileName) {
        Context appContext = VitalClient.getInstance().getAppContext();
        String path = appContext.getFilesDir() + "/android_assets/" + fileName;
        try {
            InputStream open = appContext.getAssets().open(fileName);
            FileUtils.copy(open, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

}
