/*
 * Switches an ECG patch's data streams by sending typed CommandRequest builders in a fixed pair:
 * type 0x0400 first, then type 0x0401, each with a boolean "open" parameter. In every method that
 * sends commands, the open value given to 0x0400 equals the flashChannelEnable value recorded
 * afterwards, and the open value given to 0x0401 equals RTSChannelEnable. The flags change only in
 * the second request's onComplete, followed by postModeSwitchEvent and then the caller's
 * onComplete. getDataStreamMode reads just those two flags, and switchToDualMode is refused
 * without contacting the device.
 */
package com.brirotro.sdk.device.vv330.v2_1_0;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.device.vv330.AbsDataStreamConfig;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.model.Device;

import java.io.Serializable;
import java.util.Map;

public class DataStreamConfig_v2_1_0 extends AbsDataStreamConfig implements Serializable {

    public DataStreamConfig_v2_1_0(EcgDeviceMaster ecgDeviceMaster, Device device) {
        super(ecgDeviceMaster, device);
        // Save-to-flash is set to true once here; no method of this class changes it, and
        // getDataStreamMode in this class never reads it.
        RTSDataSaveToFlash = true;
    }

    @Override
    public DataStreamMode getDataStreamMode() {
        // Two flags yield four modes; for example, RTS on with flash off skips the first two
        // branches and returns RTSMode. DualMode is never returned, which matches switchToDualMode
        // refusing that mode.
        if (!isRTSChannelEnable() && isFlashChannelEnable())
            return DataStreamMode.LiveMode;
        if (isRTSChannelEnable() && isFlashChannelEnable())
            return DataStreamMode.FullDualMode;
        if (isRTSChannelEnable() && !isFlashChannelEnable())
            return DataStreamMode.RTSMode;
        if (!isRTSChannelEnable() && !isFlashChannelEnable())
            return DataStreamMode.None;
        return DataStreamMode.UNRECOGNIZED;
    }

    @Override
    public void switchToDualMode(final Callback callback) {
        // Fails at once with code 5100 and sends no command; unlike switchToNone in the 1.4.0
        // class, onStart is not called first.
        callback.onError(5100, "not support data stream mode: " + DataStreamMode.DualMode + ", 1.4.0 < fw version < 2.2.0");
    }


    @Override
    public void switchToFullDualMode(final Callback callback) {
        // No timeout is set on this first request, whereas the 0x0401 request that follows in this
        // method sets 3000; the other modes set no timeout on either request.
        execute(new CommandRequest.Builder()
                .setType(0x0400)
                .addParam("open", true), new Callback() {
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
                // Built only after the 0x0400 request has completed, so the two requests never run
                // at the same time.
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setTimeout(3000)
                        .setType(0x0401)
                        .addParam("open", true);

                execute(builder, new Callback() {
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
                        // Both flags set to true read back as FullDualMode in getDataStreamMode.
                        RTSChannelEnable = flashChannelEnable = true;
                        postModeSwitchEvent();
                        callback.onComplete(result);
                    }
                });
            }
        });
    }

    @Override
    public void switchToLiveMode(final Callback callback) {
        // Same request pair as switchToFullDualMode, except that 0x0401 is sent with open false;
        // the resulting flags, flash on and RTS off, read back as LiveMode.
        execute(new CommandRequest.Builder()
                .setType(0x0400)
                .addParam("open", true), new Callback() {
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
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(0x0401)
                        .addParam("open", false);

                // Only the outer callback relays onStart, so the caller sees it once even though
                // two requests are sent.
                execute(builder, new Callback() {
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
                        flashChannelEnable = true;
                        RTSChannelEnable = false;
                        postModeSwitchEvent();
                        callback.onComplete(result);
                    }
                });
            }
        });

    }

    @Override
    public void switchToNone(Callback callback) {
        // Both requests carry open false, so a successful run leaves both flags false, which
        // getDataStreamMode reports as None.
        execute(new CommandRequest.Builder()
                .setType(0x0400)
                .addParam("open", false), new Callback() {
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
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(0x0401)
                        .addParam("open", false);
                execute(builder, new Callback() {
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
                        // The chained assignment clears both RTSChannelEnable and
                        // flashChannelEnable in one step.
                        RTSChannelEnable = flashChannelEnable = false;
                        postModeSwitchEvent();
                        callback.onComplete(result);
                    }
                });
            }
        });
    }

    @Override
    public void switchToRTSMode(final Callback callback) {
        // The reverse of switchToLiveMode: 0x0400 is sent with open false and 0x0401 with open
        // true.
        execute(new CommandRequest.Builder()
                .setType(0x0400)
                .addParam("open", false), new Callback() {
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
                CommandRequest.Builder builder = new CommandRequest.Builder()
                        .setType(0x0401)
                        .addParam("open", true);

                execute(builder, new Callback() {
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
                        // Reached only when both requests succeed; an error from 0x0401 is passed
                        // to the caller and the flags stay as the previous switch left them.
                        flashChannelEnable = false;
                        RTSChannelEnable = true;
                        postModeSwitchEvent();
                        callback.onComplete(result);
                    }
                });
            }
        });
    }


}
