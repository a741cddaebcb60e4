/*
 * Updates a device whose DFU target appears at the device's address plus one under the name
 * VV_OTA. After VvOtaTask's startDfu has started the task and connected if needed, prepareAndStart
 * checks the file name, registers for DFU progress at that address and sends command type 1007,
 * and a successful command arms a 30-second timeout. When the original device later reports
 * ON_DISCONNECTED, a 15-second scan looks for the target address; finding it cancels the timeout,
 * stops the scan and launches the DFU service. The task fails if the timeout fires, if the scan
 * ends without a match, or if starting the scan throws.
 */
package com.brirotro.sdk.ota;

import android.content.Context;
import android.os.Message;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.ble.ota.OTAManager;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.BleScanManager;
import com.brirotro.sdk.common.ble.scan.ScanEventPoster;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.ble.event.ConnectEvent2;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.LogCommon;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Vv310OtaTask extends VvOtaTask {

    public Vv310OtaTask(@NonNull Context mContext, Device device) {
        super(mContext, device);
        // the OTA target is looked for at the device address plus one
        otaMac = OtaTask.incrementMac(device.getId());
        otaName = VV_OTA_NAME;
    }

    @Override
    public boolean handleMessage(@NonNull @NotNull Message msg) {
        // This message is sent 30 seconds after the 1007 command succeeds, and the scan listener
        // removes it once the target is found.
        if (msg.what == MSG_OTA_TIMEOUT) {
            fail(4025, "can not access the OTA device");
        }
        return super.handleMessage(msg);
    }

    @Subscribe
    public void onConnectStateChange(ConnectEvent2 connectEvent) {
        // Only a disconnect of the original device address starts the scan; events for other
        // devices are ignored.
        if (connectEvent != null && connectEvent.device.getAddress().equalsIgnoreCase(device.getId())
                && "ON_DISCONNECTED".equalsIgnoreCase(connectEvent.event)) {
            startOtaScan();
        }
    }

    @Override
    public boolean isFileSupported() {
        if (com.brirotro.sdk.ble.ota.OTAManager.matchPatter("^(VV310|bootloader|vitalscout)\\w*(\\d+\\.\\d+\\.\\d+(\\.\\d+)*).*?\\.zip$", firmwareFile.getName())) {
            return true;
        } else if (OTAManager.matchPatter("^(VV330|VV3xx|VV_BL|BLACK_GOLD)_(BL|FW|project)_(v|V)*([1].\\d+.\\d+(\\.|\\d+)*).*?\\.zip$", firmwareFile.getName())) {
            return true;
        } else if (OTAManager.matchPatter("^[VV_BL_]*(ota_first_step)_BLE4.1_to_4.2\\.zip$", firmwareFile.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public String getTaskName() {
        return "VV310_330_BLE41_to_BLE41";
    }

    @Override
    public void prepareAndStart() {
        if (checkFile && !isFileSupported()) {
            fail(4039, "not supported file: " + firmwareFile.getName());
            return;
        }

        DfuServiceListenerHelper.registerProgressListener(VitalClient.getInstance().getAppContext(), this, otaMac);

        CommandRequest request = new CommandRequest.Builder()
                .setType(1007)
                .setTimeout(5 * DateUtils.SECOND_IN_MILLIS)
                .build();

        VitalClient.getInstance().execute(device, request, new Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Map<String, Object> resultData) {
                LogUtils.d(TAG, LogCommon.getPrefix(device) + ", " + getTaskName() + ", ota request complete, start timeout");
                // The timeout starts only after the command succeeds; a command error fails the
                // task immediately.
                handler.sendEmptyMessageDelayed(MSG_OTA_TIMEOUT, 30 * DateUtils.SECOND_IN_MILLIS);
            }

            @Override
            public void onError(int errorCode, String error) {
                fail(errorCode, error);
            }
        });
    }

    public BleScanListener scanListener = new ScanEventPoster() {

        // Reset at every scan start, so onStop fails only a scan that saw no matching address.
        public boolean found = false;

        @Override
        public void onStart() {
            found = false;
        }

        @Override
        public void onStop() {
            if (!found) {
                fail(4025, "can not found OTA device: VV_OTA(" + otaMac + ")");
            }
        }

        @Override
        public void onScanResult(ScanResult result) {
            if (result.getDevice().getAddress().equalsIgnoreCase(otaMac)) {
                LogUtils.d(TAG, LogCommon.getPrefix(device) + ", " + getTaskName() + ", found device " + otaMac + ", start OTA service");
                found = true;
                // Clears the pending timeout message before DFU begins; stopScanning receives this
                // listener.
                Vv310OtaTask.this.handler.removeCallbacksAndMessages(null);
                BleScanManager.getInstance(context).stopScanning(this);
                launchDfuService();
            }
        }
    };

    public final void startOtaScan() {
        try {
            ScanOptions options = new ScanOptions.Builder()
                    .setTimeout(15 * DateUtils.SECOND_IN_MILLIS).build();
            BleScanManager.getInstance(context).startScan(options, scanListener);
            LogUtils.d(TAG, LogCommon.getPrefix(device) + ", " + getTaskName() + ", ota start scan device: " + otaMac);
        } catch (Exception e) {
            LogUtils.e(LogCommon.getPrefix(device) + ", " + getTaskName() + e);
            fail(3001, "Scan on Error: " + e.getMessage());
        }
    }
}
