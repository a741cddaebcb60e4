/*
 * Gives request type 1009 special handling. The request is copied and re-issued through the
 * command executor, and three seconds after it completes, a type 1017 status query is sent through
 * the client. The original callback receives start and errors from the first request, then the
 * verdict of the status check. handleRequest returns true only for type 1009, telling the caller
 * whether the request was taken.
 */
package com.brirotro.sdk.device.vv310;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.utils.RxTimer;
import com.brirotro.sdk.device7.CommandExecutor;

import java.util.Map;

class VitalHelper_VV310 {

    public VitalHelper_VV310() {
    }

    /**
     * Copies the timeout, type and parameters into a fresh request. Any other type is left alone
     * and false is returned.
     */
    public static boolean handleRequest(final Device device, CommandRequest request, final Callback callback) {
        boolean ret = false;
        switch (request.getType()) {

            case 1009: {
                CommandRequest takeOff = new CommandRequest.Builder()
                        .setTimeout(request.getTimeout())
                        .setType(request.getType())
                        .addParams(request.getParams())
                        .build();

                CommandExecutor.getInstance().executeInternal(device, takeOff, new Callback() {
                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onComplete(Map<String, Object> result) {
                        // The first request's completion and result are not forwarded. The caller
                        // hears the outcome only through checkPatchStatus, run after a 3000 ms
                        // delay.
                        new RxTimer().timer(3 * 1000, new RxTimer.RxAction() {
                            @Override
                            public void action(long number) {
                                checkPatchStatus(device, callback);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Sends request type 1017 with a 3000 ms timeout and expects a PatchStatusInfo under "data".
     */
    public static void checkPatchStatus(Device device, Callback callback) {
        CommandRequest request = new CommandRequest.Builder()
                .setTimeout(3 * 1000)
                .setType(1017)
                .build();

        VitalClient.getInstance().execute(device, request, new Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Map<String, Object> result) {
                // If the reply is missing or of another type, it returns without calling the
                // callback, so the caller gets neither completion nor error.
                if (result == null || result.get("data") == null || !(result.get("data") instanceof PatchStatusInfo)) {
                    return;
                }
                PatchStatusInfo status = (PatchStatusInfo) result.get("data");
                // Any charge status other than NOT_INCHARGING fails with 4104 before sampling is
                // looked at.
                if (status.batteryInfo.getStatus() != BatteryInfo.ChargeStatus.NOT_INCHARGING) {
                    if (callback != null) {
                        callback.onError(4104, "patch on charging");
                    }
                    return;
                }
                // Only sampling with the lead on completes, with a null result. Sampling with the
                // lead off fails with 4103. When the patch is not sampling, no callback is made.
                if (status.isSampling()) {
                    if (!status.isLeadOn()) {
                        if (callback != null) {
                            callback.onError(4103, "patch already start sampling, but lead off");
                        }
                    } else {
                        if (callback != null) {
                            callback.onComplete(null);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

}
