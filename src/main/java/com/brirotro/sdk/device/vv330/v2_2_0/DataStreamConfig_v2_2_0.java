/*
 * Switches the connected device between five data-stream modes by chaining commands through the
 * inherited execute method and then updating three inherited flags: RTSChannelEnable,
 * flashChannelEnable and RTSDataSaveToFlash. Every mode except none first calls checkPatchStatus,
 * reads a PatchStatusInfo from the "data" entry of the result, and hands it to a matching real...
 * method. Each chain sends type 1024 and then type 1025, each with an "open" value. Depending on
 * the status, it may send a third command, 2009 or 2010. Only after the last step succeeds does it
 * set the flags, call postModeSwitchEvent and complete the caller's callback.
 */
package com.brirotro.sdk.device.vv330.v2_2_0;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.device.vv330.AbsDataStreamConfig;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.utils.MapUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Each switch method ends with flashChannelEnable equal to the "open" value sent with type 1024,
 * and RTSChannelEnable equal to the one sent with type 1025. The only mode-specific freedom lies
 * in RTSDataSaveToFlash and the optional third command.
 */
public class DataStreamConfig_v2_2_0 extends AbsDataStreamConfig implements Serializable {

    /**
     * Passes both arguments to the superclass, which holds whatever state the execute and
     * checkPatchStatus calls rely on; this class adds no fields of its own.
     */
    public DataStreamConfig_v2_2_0(EcgDeviceMaster ecgDeviceMaster, Device deviceInfo) {
        super(ecgDeviceMaster, deviceInfo);
    }

    /**
     * Unlike the other modes, dual mode is gated on the sampled frequencies. For example, a status
     * of acc 5 and ecg 128 proceeds to realSwitchToDualMode, while acc 25 with ecg 128 fails with
     * code 5100 and sends no switch command.
     */
    @Override
    public void switchToDualMode(Callback callback) {
        checkPatchStatus(new Callback() {

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                // The status arrives as a map and is converted under the "data" key, so every
                // real... method works on this typed snapshot taken before any command is sent.
                PatchStatusInfo status = MapUtils.parserMapValue(data, "data", PatchStatusInfo.class);
                // dual mode is only available for acc at 5Hz and ecg at 128Hz
                if (status.accSampleFrequency == 5 && status.ecgSampleFrequency == 128) {
                    realSwitchToDualMode(status, callback);
                } else {
                    // No flags are changed on this path, so the local state still describes the
                    // previous mode.
                    callback.onError(5100, "not supported mode switch operation: only support for acc(5Hz) and ecg(128Hz)");
                }
            }
        });
    }

    /**
     * Runs three steps, each started only from the previous step's onComplete. First, type 1024 is
     * sent with open true. Second, type 1025 is sent with open true. Third, type 2010 is sent only
     * if the status snapshot reports RTSDataSaveToFlash true. Whichever path is taken, the flags
     * end with both channels true and RTSDataSaveToFlash false. An error or cancel at any step is
     * passed straight to the caller and stops the chain, with the flags untouched.
     */
    public void realSwitchToDualMode(PatchStatusInfo status, Callback callback) {
        CommandRequest.Builder start = new CommandRequest.Builder()
                .setType(1024)
                .addParam("open", true);
        // This first step is the only one here whose wrapper forwards onStart, so the caller's
        // start notification comes from the opening command alone.
        execute(start, new Callback() {

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(1025)
                        .addParam("open", true);
                // Sent only after 1024 completes; the two channel commands are strictly ordered,
                // never issued in parallel.
                execute(builder, new Callback() {

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        // The do/while(false) block lets the synchronous cases break to the shared
                        // tail that posts the event and completes. The asynchronous case returns
                        // early, because its completion happens inside the nested callback
                        // instead.
                        do {
                            // With saving already off in the snapshot, no third command is needed
                            // and the flags can be set at once.
                            if (!status.RTSDataSaveToFlash) {
                                RTSChannelEnable = flashChannelEnable = true;
                                RTSDataSaveToFlash = false;
                                break;
                            }

                            CommandRequest.Builder builder = new CommandRequest.Builder()
                                    .setType(2010);
                            // The flags and the event wait for this command's success, so a
                            // failure here leaves RTSDataSaveToFlash at its prior value rather
                            // than false.
                            execute(builder, new Callback() {

                                @Override
                                public void onError(int code, String msg) {
                                    callback.onError(code, msg);
                                }

                                @Override
                                public void onComplete(Map<String, Object> data) {
                                    RTSChannelEnable = flashChannelEnable = true;
                                    RTSDataSaveToFlash = false;
                                    postModeSwitchEvent();
                                    callback.onComplete(data);
                                }

                                @Override
                                public void onCancel() {
                                    callback.onCancel();
                                }
                            });
                            // Without this return, the tail below would complete the caller
                            // immediately as well, before 2010 finished, giving a second
                            // onComplete.
                            return;
                        } while (false);
                        // Reached only through a break. The event is posted before the caller's
                        // onComplete, so listeners see the new mode first.
                        postModeSwitchEvent();
                        callback.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Full dual mode has no frequency gate. Any status is accepted, and the acc frequency only
     * decides below whether a third command is sent.
     */
    @Override
    public void switchToFullDualMode(Callback callback) {
        checkPatchStatus(new Callback() {

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                PatchStatusInfo status = MapUtils.parserMapValue(data, "data", PatchStatusInfo.class);
                realSwitchToFullDualMode(status, callback);
            }
        });
    }

    /**
     * Sends type 1024 open true and then 1025 open true, each with a 3000 timeout. The outer
     * wrapper here does not forward onStart, unlike in realSwitchToDualMode. Both channels end up
     * true. The third command, 2009, is sent only when acc is 5 and the snapshot shows saving off,
     * after which RTSDataSaveToFlash becomes true. For example, acc 5 with saving false sends 2009
     * and ends with all three flags true.
     */
    public void realSwitchToFullDualMode(PatchStatusInfo status, Callback callback) {
        CommandRequest.Builder start = new CommandRequest.Builder()
                .setTimeout(3000)
                .setType(1024)
                .addParam("open", true);
        execute(start, new Callback() {

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setTimeout(3000)
                        .setType(1025)
                        .addParam("open", true);
                execute(builder, new Callback() {

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        do {
                            // For any acc frequency other than 5, no 2009 is sent and
                            // RTSDataSaveToFlash simply copies the snapshot. For example, acc 25
                            // with saving false leaves it false.
                            if (status.accSampleFrequency != 5) {
                                flashChannelEnable = true;
                                RTSChannelEnable = true;
                                RTSDataSaveToFlash = status.RTSDataSaveToFlash;
                                break;
                            }

                            // Acc is 5 here and saving is already on, so the flags are set
                            // directly without a third command.
                            if (status.RTSDataSaveToFlash) {
                                RTSChannelEnable = flashChannelEnable = RTSDataSaveToFlash = true;
                                break;
                            }

                            CommandRequest.Builder builder = new CommandRequest.Builder()
                                    .setTimeout(3000)
                                    .setType(2009);
                            // Only reached for acc 5 with saving off. The flags become all true
                            // only after this command completes.
                            execute(builder, new Callback() {

                                @Override
                                public void onError(int code, String msg) {
                                    callback.onError(code, msg);
                                }

                                @Override
                                public void onComplete(Map<String, Object> data) {
                                    RTSChannelEnable = flashChannelEnable = RTSDataSaveToFlash = true;
                                    postModeSwitchEvent();
                                    callback.onComplete(data);
                                }

                                @Override
                                public void onCancel() {
                                    callback.onCancel();
                                }
                            });
                            return;
                        } while (false);
                        postModeSwitchEvent();
                        callback.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Reads the status without any frequency check and delegates to realSwitchToRTSMode,
     * forwarding onStart and errors from the status query.
     */
    @Override
    public void switchToRTSMode(Callback callback) {
        checkPatchStatus(new Callback() {

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                PatchStatusInfo status = MapUtils.parserMapValue(data, "data", PatchStatusInfo.class);
                realSwitchToRTSMode(status, callback);
            }
        });
    }

    /**
     * Sends type 1024 with open false and then 1025 with open true, so flashChannelEnable ends
     * false and RTSChannelEnable ends true. RTSDataSaveToFlash follows the same acc rule as full
     * dual mode: it is copied from the snapshot unless acc is 5, where it ends true, with 2009
     * sent first if saving was off. No timeout is set on these builders.
     */
    public void realSwitchToRTSMode(PatchStatusInfo status, Callback callback) {
        CommandRequest.Builder start = new CommandRequest.Builder()
                .setType(1024)
                .addParam("open", false);
        execute(start, new Callback() {

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(1025)
                        .addParam("open", true);
                execute(builder, new Callback() {

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        do {
                            // For acc other than 5, for example 25, there is no third command, and
                            // saving keeps the snapshot value.
                            if (status.accSampleFrequency != 5) {
                                flashChannelEnable = false;
                                RTSChannelEnable = true;
                                RTSDataSaveToFlash = status.RTSDataSaveToFlash;
                                break;
                            }

                            // Acc 5 with saving already on: set the flags directly, skipping 2009.
                            if (status.RTSDataSaveToFlash) {
                                flashChannelEnable = false;
                                RTSDataSaveToFlash = RTSChannelEnable = true;
                                break;
                            }

                            CommandRequest.Builder builder = new CommandRequest.Builder()
                                    .setType(2009);
                            // Acc 5 with saving off: the flags, event and completion all wait for
                            // 2009 to succeed.
                            execute(builder, new Callback() {

                                @Override
                                public void onError(int code, String msg) {
                                    callback.onError(code, msg);
                                }

                                @Override
                                public void onComplete(Map<String, Object> data) {
                                    flashChannelEnable = false;
                                    RTSDataSaveToFlash = RTSChannelEnable = true;
                                    postModeSwitchEvent();
                                    callback.onComplete(data);
                                }

                                @Override
                                public void onCancel() {
                                    callback.onCancel();
                                }
                            });
                            return;
                        } while (false);
                        postModeSwitchEvent();
                        callback.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Same status-first pattern as the other modes; the snapshot is handed unchanged to
     * realSwitchToLiveMode.
     */
    @Override
    public void switchToLiveMode(Callback callback) {
        checkPatchStatus(new Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                PatchStatusInfo status = MapUtils.parserMapValue(data, "data", PatchStatusInfo.class);
                realSwitchToLiveMode(status, callback);
            }
        });
    }

    /**
     * The inverse of RTS mode: type 1024 is sent with open true and 1025 with open false, so
     * flashChannelEnable ends true and RTSChannelEnable ends false. The outer wrapper does not
     * forward onStart. RTSDataSaveToFlash again copies the snapshot for acc other than 5. For acc
     * 5 it ends true, sending 2009 only if saving was off.
     */
    public void realSwitchToLiveMode(PatchStatusInfo status, Callback callback) {
        CommandRequest.Builder start = new CommandRequest.Builder()
                .setType(1024)
                .addParam("open", true);
        execute(start, new Callback() {

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(1025)
                        .addParam("open", false);
                execute(builder, new Callback() {

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        do {
                            // For acc other than 5, no third command is sent; only the channel
                            // flags reflect the new mode.
                            if (status.accSampleFrequency != 5) {
                                flashChannelEnable = true;
                                RTSChannelEnable = false;
                                RTSDataSaveToFlash = status.RTSDataSaveToFlash;
                                break;
                            }

                            if (status.RTSDataSaveToFlash) {
                                flashChannelEnable = true;
                                RTSChannelEnable = false;
                                RTSDataSaveToFlash = true;
                                break;
                            }

                            // Only this third step carries the 3000 timeout; the two channel
                            // commands before it use the builder's default.
                            CommandRequest.Builder builder = new CommandRequest.Builder()
                                    .setTimeout(3000)
                                    .setType(2009);
                            execute(builder, new Callback() {

                                @Override
                                public void onError(int code, String msg) {
                                    callback.onError(code, msg);
                                }

                                @Override
                                public void onComplete(Map<String, Object> data) {
                                    flashChannelEnable = true;
                                    RTSChannelEnable = false;
                                    RTSDataSaveToFlash = true;
                                    postModeSwitchEvent();
                                    callback.onComplete(data);
                                }

                                @Override
                                public void onCancel() {
                                    callback.onCancel();
                                }
                            });
                            return;
                        } while (false);
                        postModeSwitchEvent();
                        callback.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Closes both channels, sending 1024 and then 1025 with open false, without querying the
     * status, so it runs even when no snapshot could be read.
     */
    @Override
    public void switchToNone(Callback callback) {
        CommandRequest.Builder start = new CommandRequest.Builder()
                .setType(1024)
                .addParam("open", false);
        execute(start, new Callback() {

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> data) {
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(1025)
                        .addParam("open", false);
                execute(builder, new Callback() {

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onComplete(Map<String, Object> data) {
                        // RTSDataSaveToFlash is not touched here, so it keeps whatever the last
                        // mode switch left in it.
                        RTSChannelEnable = flashChannelEnable = false;
                        postModeSwitchEvent();
                        callback.onComplete(data);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }
}
