/*
 * Controls which ECG data streams a patch runs. It does this by sending numbered commands through
 * execute and recording the outcome in three inherited flags: RTSChannelEnable, flashChannelEnable
 * and RTSDataSaveToFlash. Each switch method that talks to the device sends one first command. It
 * then reads the RTSDataSaveToFlash value the patch reports, and sends a second command only when
 * that value differs from what the target mode needs. The flags are written only in the last
 * command's onComplete, followed by postModeSwitchEvent and then the caller's onComplete, so an
 * error or cancel at either step leaves them as they were.
 */
package com.brirotro.sdk.device.vv330.v1_4_0;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.device.vv330.AbsDataStreamConfig;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.Device;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataStreamConfig_v1_4_0 extends AbsDataStreamConfig implements Serializable {

    public DataStreamConfig_v1_4_0(EcgDeviceMaster ecgDeviceMaster, Device device) {
        super(ecgDeviceMaster, device);
        // Marks the flash channel on before any switch has run; switchToRTSMode is the only method
        // in this class that sets it back to false.
        flashChannelEnable = true;
    }

    @Override
    public DataStreamMode getDataStreamMode() {
        // Branches are tried in order, and save-to-flash is consulted only when both RTS sending
        // and the flash channel are on; for example, RTS sending on, flash on and save-to-flash
        // off skip the first two branches and return DualMode.
        if (!isRTSDataSend() && isFlashChannelEnable())
            return DataStreamMode.LiveMode;
        if (isRTSDataSend() && isFlashChannelEnable() && isRTSDataSaveToFlash())
            return DataStreamMode.FullDualMode;
        if (isRTSDataSend() && isFlashChannelEnable() && !isRTSDataSaveToFlash())
            return DataStreamMode.DualMode;
        if (isRTSDataSend() && !isFlashChannelEnable())
            return DataStreamMode.RTSMode;
        if (!isRTSDataSend() && !isFlashChannelEnable())
            return DataStreamMode.None;
        return DataStreamMode.UNRECOGNIZED;
    }

    @Override
    public void switchToDualMode(final Callback callback) {
        // Command 2006 goes first, and only this outer callback relays onStart to the caller,
        // because the follow-up callbacks do not override onStart.
        execute(2006, new Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                // Only send the extra command when the patch still saves RTS data to flash
                if (!ecgDeviceMaster.getPatchStatus().RTSDataSaveToFlash) {
                    // The patch already has save-to-flash off, so no second command is needed; the
                    // flags are set to RTS on, flash on, save off before postModeSwitchEvent and
                    // the caller's onComplete run.
                    RTSChannelEnable = true;
                    flashChannelEnable = true;
                    RTSDataSaveToFlash = false;
                    postModeSwitchEvent();
                    callback.onComplete(result);
                } else {
                    // Command 2010 is sent only after 2006 has completed; if 2010 fails or is
                    // cancelled, the error reaches the caller and the flags keep their previous
                    // values even though 2006 already succeeded.
                    execute(2010, new Callback() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onComplete(Map<String, Object> result) {
                            Map<String, Object> printer = new HashMap<>();
                            RTSChannelEnable = true;
                            flashChannelEnable = true;
                            RTSDataSaveToFlash = false;
                            postModeSwitchEvent();
                            // The caller receives the result map from command 2010, not the one
                            // from 2006.
                            callback.onComplete(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void switchToFullDualMode(final Callback callback) {
        // Same two-step shape as switchToDualMode, but the target keeps save-to-flash on, so the
        // patch check is inverted and the follow-up command is 2009 instead of 2010.
        execute(2006, new Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                // Only send the extra command when the patch does not yet save RTS data to flash
                if (ecgDeviceMaster.getPatchStatus().RTSDataSaveToFlash) {
                    // The patch already reports save-to-flash on, so a single command is enough to
                    // reach FullDualMode.
                    RTSChannelEnable = true;
                    flashChannelEnable = true;
                    RTSDataSaveToFlash = true;
                    postModeSwitchEvent();
                    callback.onComplete(result);
                } else {
                    execute(2009, new Callback() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onComplete(Map<String, Object> result) {
                            RTSChannelEnable = true;
                            flashChannelEnable = true;
                            RTSDataSaveToFlash = true;
                            postModeSwitchEvent();
                            callback.onComplete(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void switchToLiveMode(final Callback callback) {
        // Live mode starts with command 2005 rather than 2006; because it also needs save-to-flash
        // on, command 2009 is added only when the patch reports that flag off.
        execute(2005, new Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                if (ecgDeviceMaster.getPatchStatus().RTSDataSaveToFlash) {
                    RTSChannelEnable = false;
                    // The chained assignment sets both flashChannelEnable and RTSDataSaveToFlash
                    // to true, while the RTS channel is recorded as off.
                    flashChannelEnable = RTSDataSaveToFlash = true;
                    postModeSwitchEvent();
                    callback.onComplete(result);
                } else {
                    execute(2009, new Callback() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onComplete(Map<String, Object> result) {
                            RTSChannelEnable = false;
                            flashChannelEnable = RTSDataSaveToFlash = true;
                            postModeSwitchEvent();
                            callback.onComplete(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void switchToNone(Callback callback) {
        // No command is sent and no flag changes: the caller gets onStart and then, at once, error
        // 4024.
        callback.onStart();
        callback.onError(4024, "current firmware version not support switch to NoneMode");
    }

    @Override
    public void switchToRTSMode(final Callback callback) {
        // Uses the same 2006 command and 2009 follow-up as switchToFullDualMode; only the final
        // flags differ, with the flash channel recorded as off.
        execute(2006, new Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                if (ecgDeviceMaster.getPatchStatus().RTSDataSaveToFlash) {
                    flashChannelEnable = false;
                    // The chained assignment sets both RTSDataSaveToFlash and RTSChannelEnable to
                    // true.
                    RTSDataSaveToFlash = RTSChannelEnable = true;
                    postModeSwitchEvent();
                    callback.onComplete(result);
                } else {
                    execute(2009, new Callback() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            callback.onError(code, msg);
                        }

                        @Override
                        public void onComplete(Map<String, Object> result) {
                            flashChannelEnable = false;
                            RTSDataSaveToFlash = RTSChannelEnable = true;
                            postModeSwitchEvent();
                            callback.onComplete(result);
                        }
                    });
                }
            }
        });
    }

}
