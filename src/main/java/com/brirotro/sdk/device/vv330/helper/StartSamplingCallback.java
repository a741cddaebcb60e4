/*
 * Decides how to finish a start-sampling request once a patch status reply is in hand.
 * VitalHelper.startSamplingWrapper reads the status first and hands the reply here. This callback
 * rejects a charging patch and sends the stored request only when sampling has not begun.
 * Otherwise it sends an ack and reports lead-off, already-sampling or plain success to the wrapped
 * callback, which may be null.
 */
package com.brirotro.sdk.device.vv330.helper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.device7.CommandExecutor;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.utils.MapUtils;

import java.util.Map;

class StartSamplingCallback implements Callback {

    public final Callback callback;
    public final Device device;
    /**
     * When true, a session that is already running is reported as error 4017; when false, the same
     * state is reported as a success with a null map.
     */
    public final boolean isFirstIn;
    public final CommandRequest request;

    public StartSamplingCallback(Callback callback, Device device, boolean isFirstIn, CommandRequest request) {
        this.callback = callback;
        this.device = device;
        this.isFirstIn = isFirstIn;
        this.request = request;
    }

    /**
     * The checks run in this order: charging, then not sampling, then lead state. So a charging
     * patch yields 4104 even if it is already sampling.
     */
    @Override
    public void onComplete(Map<String, Object> map) {
        PatchStatusInfo info = MapUtils.parserMapValue(map, "data", PatchStatusInfo.class);
        if (info.batteryInfo.getStatus() != BatteryInfo.ChargeStatus.NOT_INCHARGING) {//充电
            if (callback != null) {
                callback.onError(4104, "patch on charging");
            }
        } else {
            if (!info.isSampling()) {//还没启动成功
                // Only this branch sends the original request, and the ack goes out after the
                // device completes it, before the result is forwarded.
                CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> map) {
                        VitalHelper.sendAck(device);
                        if (callback != null) {
                            callback.onComplete(map);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callback != null) {
                            callback.onError(code, msg);
                        }
                    }
                });
            } else {//采样已启动，不要再次启动
                // Every already-sampling path sends the ack before it reports, including the
                // lead-off error.
                VitalHelper.sendAck(device);
                if (!info.isLeadOn()) {
                    if (callback != null) {
                        callback.onError(4103, "patch already start sampling, but lead off");
                    }
                } else {
                    if (isFirstIn) {
                        if (DeviceInfoUtils.isVV310(device)) {
                            // On VV310 devices the start request is sent again with a
                            // DefaultCallback whose result is ignored, while the caller still gets
                            // 4017.
                            CommandExecutor.getInstance().executeInternal(device, request, new DefaultCallback());
                        }
                        // already sampling: reported to the caller as an error
                        if (callback != null) {
                            callback.onError(4017, "patch are sampling");
                        }
                    } else {
                        if (callback != null) {
                            callback.onComplete(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * An error from the status read passes straight through, and no start request is sent.
     */
    @Override
    public void onError(int code, String msg) {
        if (callback != null) {
            callback.onError(code, msg);
        }
    }
}
