/*
 * Runs one BLE scan for a single ScanWrapper, turning its ScanOptions filters and timeout into a
 * Nordic compat scan. startScan and stopScanning only post messages, and handleMessage does the
 * work on the looper of the handler passed in, so scanner calls and state changes happen on that
 * thread. Each result goes both to the wrapper's listener through ScanEventPoster and to
 * BleScanManager, which is also told when a running scan stops. A partial wake lock and an
 * EventBus subscription are taken per scan and dropped on stop, timeout, failure, Bluetooth
 * turning off or destroy.
 */
package com.brirotro.sdk.common.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.event.BluetoothStateEvent;
import com.brirotro.sdk.common.ble.exception.BleCode;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class ScanTask implements Handler.Callback {

    public static final String TAG = "ScanTask";

    private ScanEventPoster poster;

    /**
     * Message ids handled in handleMessage; timeout and stop share one branch, so both end a scan
     * the same way.
     */
    private static final int MSG_SCAN_TIMEOUT = 0x2018;
    private static final int MSG_SCAN_START = 0x2019;
    private static final int MSG_SCAN_STOP = 0x2020;

    private final Context mContext;
    private Handler mHandler;
    /**
     * Volatile because startScan and stopScanning read it on the caller's thread while
     * handleMessage and stopScanningQuiet write it on the handler thread.
     */
    private volatile boolean mScanning = false;
    private ScanWrapper mWrapper;

    private ScanCallback mScanCallback;

    /**
     * Created fresh for each started scan and set back to null once released, so null means no
     * lock is outstanding.
     */
    PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private BleScanManager bleScanManager;

    public ScanTask(Context context, Handler handler, ScanWrapper wrapper, BleScanManager manager) {
        mContext = context.getApplicationContext();
        // A separate handler on the same looper, so removeCallbacksAndMessages here clears only
        // this task's messages and not those of the caller's handler.
        mHandler = new Handler(handler.getLooper(), this::handleMessage);

        mWrapper = wrapper;
        bleScanManager = manager;

        powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        poster = new ScanEventPoster();
        poster.registerCallback(wrapper.listener);

        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> sr) {
                for (int i = 0; i < sr.size(); ++i) {
                    poster.onScanResult(sr.get(i));
                    bleScanManager.onDeviceScan(sr.get(i));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Stops first so mScanning and BleScanManager are updated before the listener
                // hears of the error.
                stopScanningQuiet();
                poster.onError(errorCode, "scan error, reason = " + getScanErrorMsg(errorCode) + ", listener = " + System.identityHashCode(mWrapper.listener));
                releaseCPULock();
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results without a scan record are ignored
                if (result.getScanRecord() != null) {
                    poster.onScanResult(result);
                    bleScanManager.onDeviceScan(result);
                }

            }
        };
    }

    /**
     * Any code outside 1 to 6 is shown with its number, e.g. 7 gives "UNKNOWN(7)".
     */
    private String getScanErrorMsg(int errorCode) {
        switch (errorCode) {
            case 1: return "ALREADY_STARTED";
            case 2: return "APPLICATION_REGISTRATION_FAILED";
            case 3: return "INTERNAL_ERROR";
            case 4: return "FEATURE_UNSUPPORTED";
            case 5: return "OUT_OF_HARDWARE_RESOURCES";
            case 6: return "SCANNING_TOO_FREQUENTLY";
            default: return "UNKNOWN(" + errorCode + ")";
        }
    }

    private void releaseCPULock() {
        // Repeated calls do nothing once the lock is released or if none was taken.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void stopScanningQuiet() {
        try {
            // Runs before the mScanning check so the EventBus subscription is dropped even when
            // the scan never reached the running state.
            EventBusHelper.unregister(this);
            if (!mScanning) {
                return;
            }
            // Drops any queued timeout, start or stop message of this task so a stale timeout
            // cannot end a later scan.
            mHandler.removeCallbacksAndMessages(null);
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            mScanning = false;
            bleScanManager.onScanStop(mWrapper);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * An empty UUID string leaves that criterion unset, and service data is only matched when its
     * UUID is given.
     */
    private ScanFilter toScanFilter(ScanOptions.Filter uf) {
        ScanFilter.Builder builder = new ScanFilter.Builder()
                .setDeviceName(uf.deviceName)
                .setDeviceAddress(uf.deviceAddress);
        builder.setServiceUuid(
                StringUtils.isEmpty(uf.serviceUuid) ? null : ParcelUuid.fromString(uf.serviceUuid),
                StringUtils.isEmpty(uf.serviceUuidMask) ? null : ParcelUuid.fromString(uf.serviceUuidMask))
        ;
        if (!StringUtils.isEmpty(uf.serviceDataUuid)) {
            builder.setServiceData(ParcelUuid.fromString(uf.serviceDataUuid),
                    uf.serviceData,
                    uf.serviceDataMask);
        }
        builder.setManufacturerData(uf.manufacturerId, uf.manufacturerData, uf.manufacturerDataMask);
        return builder.build();
    }

    /**
     * Ends the scan and frees the wake lock without posting onStop to the listener.
     */
    public void destroy() {
        stopScanningQuiet();
        releaseCPULock();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_SCAN_START: {
                // 检查蓝牙运行时
                int code = BleRuntimeChecker.checkBleRuntime(mContext);
                // A nonzero code aborts before any timeout, wake lock or scanner call, and
                // mScanning stays false.
                if (code != 0) {
                    poster.onError(code, "runtime checking not pass, code = " + code + ", listener = " + System.identityHashCode(mWrapper.listener));
                    return false;
                }

                BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

                // The 20 ms report delay routes results through onBatchScanResults rather than
                // onScanResult.
                ScanSettings settings = new ScanSettings.Builder()
                        .setLegacy(false)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(20)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();

                List<ScanFilter> filters = new ArrayList<>();
                ScanOptions.Filter[] uFilters = mWrapper.options.getScanFilter();
                if (uFilters != null) {
                    for (ScanOptions.Filter uf : uFilters) {
                        filters.add(toScanFilter(uf));
                    }
                } else {
                    // With no option filters a single empty filter is used, which matches every
                    // device.
                    filters.add(new ScanFilter.Builder().build());
                }
                try {
                    final long scanTime = mWrapper.options.getScanTimeout();
                    mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, scanTime);

                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyScan::" + System.currentTimeMillis());
                    // The lock expires on its own after twice the scan time, e.g. a 10000 ms
                    // timeout gives a 20000 ms lock, so it is freed even if no stop path runs.
                    wakeLock.acquire(scanTime * 2);

                    // Stopping the same callback first clears any earlier registration of it with
                    // the scanner before starting again.
                    scanner.stopScan(mScanCallback);
                    scanner.startScan(filters, settings, mScanCallback);

                    EventBusHelper.register(this);

                    // Set only after the scanner accepted the start, so startScan still allows a
                    // retry after a failure.
                    mScanning = true;
                    poster.onStart();
                } catch (Exception e) {
                    if (mWrapper.options.getEnableLog())
                        LogUtils.e(true, true, TAG, e, "scan error, listener = " + System.identityHashCode(mWrapper.listener));

                    // Removed explicitly because stopScanningQuiet clears queued messages only
                    // when mScanning is true, which it is not on this path.
                    mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    stopScanningQuiet();
                    poster.onError(3001, "scan error: "+e.getMessage());
                    releaseCPULock();
                }
                break;
            }
            case MSG_SCAN_STOP:
            case MSG_SCAN_TIMEOUT: {
                stopScanningQuiet();
                // Posted for both an explicit stop and a timeout, even if the scan had already
                // ended.
                poster.onStop();
                releaseCPULock();
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Subscribe
    public void onBluetoothStateChange(BluetoothStateEvent event) {
        // Only the off state is acted on, and the listener gets BLUETOOTH_NOT_ENABLED instead of
        // onStop.
        if (event.state == BluetoothAdapter.STATE_OFF) {
            // Bluetooth close
            stopScanningQuiet();
            poster.onError(BleCode.BLUETOOTH_NOT_ENABLED, "bluetooth close");
            releaseCPULock();
        }
    }

    /**
     * The scan itself starts later, when the handler thread processes MSG_SCAN_START.
     */
    public void startScan() {
        if (mScanning) {
            if (mWrapper.options.getEnableLog())
                LogUtils.i("scan is running, listener = " + System.identityHashCode(mWrapper.listener));
            return;
        }

        mHandler.sendEmptyMessage(MSG_SCAN_START);
    }

    public void stopScanning() {
        // A stop requested while the start message is still queued is dropped here, since
        // mScanning becomes true only on the handler thread.
        if (!mScanning) {
            if (mWrapper.options.getEnableLog())
                LogUtils.i("scan is not running, listener = " + System.identityHashCode(mWrapper.listener));
            return;
        }

        mHandler.sendEmptyMessage(MSG_SCAN_STOP);
    }
}
