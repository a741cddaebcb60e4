/*
 * Routes six request types for vital-sign patches to multi-step command chains and returns whether
 * it took the request. Each wrapper posts onStart to the main thread, then issues internal
 * commands through CommandExecutor one after another, each step nested in the previous step's
 * callback. It merges their results before calling the caller's callback once. Reads of the
 * sampling multiple, acc frequency, product type and channel number turn error codes 4024 or 4026
 * into default values so a chain keeps going. Acc rates exchanged with callers are the device's
 * raw values multiplied by the sampling multiple.
 */
package com.brirotro.sdk.device.vv330.helper;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.command.CommandBase;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Helper;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.CommandExecutor;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class VitalHelper {
    public static final String TAG = "VitalHelper";

    /**
     * Unpacks the device, request and callback from a RealCommand and delegates to the
     * three-argument form.
     */
    public static boolean handleRequest(RealCommand command) {
        return handleRequest(command.getDevice(), command.getRequest(), command.getCallback());
    }

    /**
     * Returns true as soon as one of the six listed types has been dispatched, and the result
     * arrives later through the callback. Any other type returns false without touching the
     * callback. Type 127 is handed to CheckmeO2Helper instead of being handled in this class.
     */
    public static boolean handleRequest(Device device, CommandRequest request, Callback callback) {
        if (request.getType() == 1009) {
            LogUtils.d("handleRequest type = startSampling");
            // Entry through this method always marks the call as first, so an already-running
            // session comes back as error 4017.
            startSamplingWrapper(true, device, request, callback);
            return true;
        }

        if (request.getType() == 127) {
            LogUtils.d("handleRequest type = getHistoryData");
            CheckmeO2Helper.syncHistoryData(device, request, callback);
            return true;
        }

        if (request.getType() == 1017) {
            LogUtils.d("handleRequest type = checkPatchStatus");
            checkPatchStatusWrapper(device, request, callback);
            return true;
        }

        if (request.getType() == 3011) {
            LogUtils.d("handleRequest type = readAccSamplingFrequency");
            readAccSamplingFrequencyWrapper(device, request, callback);
            return true;
        }

        if (request.getType() == 3012) {
            LogUtils.d("handleRequest type = writeAccSamplingFrequency");
            writeAccSamplingFrequencyWrapper(device, request, callback);
            return true;
        }

        if (request.getType() == 1018) {
            LogUtils.d("handleRequest type = readDeviceInfo");
            readDeviceInfoWrapper(device, request, callback);
            return true;
        }

        return false;
    }

    /**
     * Acks only VV310 devices and does nothing for others or for a null device. The ack's own
     * outcome goes to a DefaultCallback and is not reported to any caller.
     */
    static void sendAck(Device device) {
        if (device != null && DeviceInfoUtils.isVV310(device)) {
            AckHandler.executeCommandWithMode(device, 0x00, 0xFF,
                    3000, false, 0x02,
                    true, new DefaultCallback());
        }
    }

    /**
     * isFirstIn and the request are carried into StartSamplingCallback, which decides after a
     * fresh type-1017 status read whether to send the request.
     */
    static void startSamplingWrapper(boolean isFirstIn, Device device, CommandRequest request, Callback callback) {
        postOnStart(callback);
        checkPatchStatusInternal(device, new StartSamplingCallback(callback, device, isFirstIn, request));
    }


    /**
     * Reads the multiple (default 1), then the raw acc frequency (default 5), then the status, and
     * writes the derived frequencies into the status before returning it. Example: multiple 2 and
     * raw acc 25 give samplingMultiple 2, accSampleFrequency 50 and ecgSampleFrequency 256.
     */
    private static void checkPatchStatusWrapper(final Device device, CommandRequest request, final Callback callback) {
        postOnStart(callback);
        // An error in any of the three reads ends the chain and goes to the caller, and the later
        // reads are not attempted.
        readSamplingFrequencyMultiple(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                final Integer multiple = MapUtils.parserMapValue(map, "multiple", Integer.class, 1);
                readAccFrequencyInternal(device, new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> map) {
                        final Integer accFrequency = MapUtils.parserMapValue(map, "accFrequency", Integer.class, 5);
                        checkPatchStatusInternal(device, new Callback() {
                            @Override
                            public void onComplete(Map<String, Object> map) {
                                PatchStatusInfo info = MapUtils.parserMapValue(map, "data", PatchStatusInfo.class);
                                info.samplingMultiple = multiple;
                                info.accSampleFrequency = accFrequency * multiple;
                                info.ecgSampleFrequency = multiple * 128;
                                HashMap<String, Object> ret = new HashMap<>();
                                ret.put("data", info);
                                // The enriched status is also posted on the default event bus
                                // together with its device, so listeners receive it even when the
                                // callback is null.
                                CommandBase.PatchStatusEvent statusEvent = new CommandBase.PatchStatusEvent();
                                statusEvent.patchStatus = info;
                                statusEvent.device = device;
                                EventBusHelper.getDefault().post(statusEvent);
                                // The whole result is serialized with GSON for the info log on
                                // every status check.
                                LogUtils.i(TAG, "VitalHelper.checkPatchStatus.onComplete" + GSON.toJson(ret));
                                if (callback != null)
                                    callback.onComplete(ret);
                            }

                            @Override
                            public void onError(int code, String msg) {
                                if (callback != null)
                                    callback.onError(code, msg);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callback != null)
                            callback.onError(code, msg);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null)
                    callback.onError(code, msg);
            }
        });
    }

    /**
     * Sends a new type-1017 request with a 3000 timeout and forwards completion or error
     * unchanged. Both the status check and the start-sampling path use it.
     */
    private static void checkPatchStatusInternal(Device device, final Callback callback) {
        CommandRequest request = new CommandRequest.Builder().setTimeout(3000).setType(1017).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                if (callback != null) {
                    callback.onComplete(map);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null)
                    callback.onError(code, msg);
            }
        });
    }

    /**
     * Returns the device's acc frequency scaled by the multiple. Example: a raw 25 with multiple 4
     * gives accFrequency 100.
     */
    private static void readAccSamplingFrequencyWrapper(Device device, CommandRequest request, final Callback callback) {
        postOnStart(callback);
        readSamplingFrequencyMultiple(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                final Integer multiple = MapUtils.parserMapValue(map, "multiple", Integer.class, 1);
                readAccFrequencyInternal(device, new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> map) {
                        // The reply is copied before it is rewritten, so the map received from the
                        // executor stays unchanged. A reply without accFrequency is forwarded as
                        // it is.
                        Map<String, Object> realMap = new HashMap<>(map);
                        Integer integer = MapUtils.parserMapValue(realMap, "accFrequency", Integer.class);
                        if (integer != null) {
                            realMap.put("accFrequency", integer * multiple);
                        }
                        if (callback != null) {
                            callback.onComplete(realMap);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callback != null)
                            callback.onError(code, msg);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null)
                    callback.onError(code, msg);
            }
        });
    }


    /**
     * Takes the caller's rate in scaled units, checks it against the set allowed for the device's
     * multiple, divides it by the multiple and sends the request. Example: 100 with multiple 2 is
     * accepted and 50 is written.
     */
    private static void writeAccSamplingFrequencyWrapper(Device device, final CommandRequest request, final Callback callback) {
        postOnStart(callback);
        final Integer targetAccFrequency = MapUtils.parserMapValue(request.getParams(), "accFrequency", Integer.class);
        // A missing target rate fails with 3200 before any device command is sent. The error is
        // posted to the main looper after onStart was posted, so the caller sees onStart first.
        if (targetAccFrequency == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onError(3200, "empty target acc frequency!");
                }
            });
            return;
        }
        readSamplingFrequencyMultiple(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                final Integer multiple = MapUtils.parserMapValue(map, "multiple", Integer.class, 1);
                // On rejection isAccFrequencyValid has already reported error 5000, so this method
                // does nothing more.
                if (isAccFrequencyValid(device, callback, multiple, targetAccFrequency)) {
                    // Integer division. For multiples 1, 2 and 4 every accepted value divides
                    // exactly, for example 250 / 2 = 125. Other multiples are not range-checked,
                    // so their quotient may be truncated.
                    int rawFrequency = targetAccFrequency / multiple;
                    // Overwrites the value in the caller's own params map, so the request object
                    // holds the raw rate after this call.
                    request.getParams().put("accFrequency", rawFrequency);
                    CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
                        @Override
                        public void onComplete(Map<String, Object> map) {
                            if (callback != null)
                                callback.onComplete(map);
                        }

                        @Override
                        public void onCancel() {
                            if (callback != null)
                                callback.onCancel();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (callback != null)
                                callback.onError(code, msg);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null)
                    callback.onError(code, msg);
            }
        });
    }


    /**
     * Chains the product type read (default 0), the channel number read (default null) and the
     * device info read. It then adds both earlier values and the ECG rate to the last reply.
     */
    private static void readDeviceInfoWrapper(final Device device, CommandRequest request, final Callback callback) {
        postOnStart(callback);

        //读取设备类型
        readProductTypeInternal(device, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                // A fallback and a missing key both give productType 0, and likewise null for
                // channelNumber, so a default and a reply carrying those values look the same to
                // the caller.
                final Integer productType = MapUtils.parserMapValue(map, "productType", Integer.class, 0);
                readChannelNumberInternal(device, new Callback() {
                    @Override
                    public void onComplete(Map<String, Object> map) {
                        final String channelNumber = MapUtils.parserMapValue(map, "channelNumber", String.class, null);
                        readDeviceInfoInternal(device, new Callback() {
                            @Override
                            public void onComplete(Map<String, Object> map) {
                                // The map from the device-info reply is written into directly and
                                // then handed to the caller.
                                map.put("productType", productType);
                                map.put("channelNumber", channelNumber);
                                // The ECG rate comes from the device held by DeviceHub's handler
                                // for this device, not from the reply. It is stored as a string
                                // with an Hz suffix.
                                int frequency = DeviceInfoUtils.getEcgSamplingFrequency(DeviceHub.getInstance().getDeviceHandler(device).getDevice());
                                map.put("ecgSamplingFrequency", frequency + "Hz");
                                LogUtils.i(TAG, "VitalHelper.readDeviceInfoWrapper.onComplete" + GSON.toJson(map));
                                if (callback != null)
                                    callback.onComplete(map);
                            }

                            @Override
                            public void onError(int code, String msg) {
                                if (callback != null)
                                    callback.onError(code, msg);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callback != null)
                            callback.onError(code, msg);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null)
                    callback.onError(code, msg);
            }
        });
    }

    //读取设备类型
    private static void readProductTypeInternal(Device device, final Callback callback) {
        CommandRequest request = new CommandRequest.Builder().setTimeout(3000).setType(2030).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                // Codes 4024 and 4026 become a success with productType 0, so
                // readDeviceInfoWrapper still goes on; other errors pass through.
                if (code == 4024 || code == 4026) {
                    final Map<String, Object> ret = new HashMap<>();
                    ret.put("productType", 0);
                    callback.onComplete(ret);
                } else if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    //读取通道数
    private static void readChannelNumberInternal(Device device, final Callback callback) {
        CommandRequest request = new CommandRequest.Builder().setTimeout(3000).setType(1021).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                // Same fallback as the product-type read, with a null channel number as the value.
                if (code == 4024 || code == 4026) {
                    final Map<String, Object> ret = new HashMap<>();
                    ret.put("channelNumber", null);
                    callback.onComplete(ret);
                } else if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    private static void readAccFrequencyInternal(Device device, final Callback callback) {
        CommandRequest request = new CommandRequest.Builder().setTimeout(3000).setType(3011).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                if (callback != null)
                    callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                // The fallback rate 5 matches the default that checkPatchStatusWrapper uses when
                // the key is absent.
                if (code == 4024 || code == 4026) {
                    final Map<String, Object> ret = new HashMap<>();
                    ret.put("accFrequency", 5);
                    callback.onComplete(ret);
                } else if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Reads the sampling multiple with type 2024. Codes 4024 or 4026 yield multiple 1, so later
     * acc frequency conversions leave values unchanged.
     */
    private static void readSamplingFrequencyMultiple(Device device, final Callback callback) {
        CommandRequest readMultipleRequest = new CommandRequest.Builder().setTimeout(3000).setType(2024).build();
        CommandExecutor.getInstance().executeInternal(device, readMultipleRequest, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 4024 || code == 4026) {
                    final Map<String, Object> ret = new HashMap<>();
                    ret.put("multiple", 1);
                    callback.onComplete(ret);
                } else if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Returns false and reports error 5000 when the rate is not in the set for multiple 1, 2 or 4.
     * Any other multiple returns true without a check. The log line is tagged as a RealCommand
     * error for writeAccSamplingFrequency.
     */
    private static boolean isAccFrequencyValid(Device device, Callback callback, int multiple, int accFrequency) {
        if (multiple == 1) {
            if (accFrequency != 5 && accFrequency != 10 && accFrequency != 25
                    && accFrequency != 50 && accFrequency != 125 && accFrequency != 250) {
                // Example: multiple 1 with 20 is rejected here, while multiple 2 with 20 is
                // accepted and later written as 10.
                String msg = "accFrequency must be one of [5, 10, 25, 50, 125, 250], input accFrequency = " + accFrequency + ", multiple = " + multiple;
                LogUtils.e("RealCommand", LogCommon.getPrefix(device) + ", #onError: type = " + ("writeAccSamplingFrequency") + ", code = " + 5000 + ", msg = " + msg);
                if (callback != null)
                    callback.onError(5000, msg);
                return false;
            }
        }

        if (multiple == 2) {
            if (accFrequency != 10 && accFrequency != 20 && accFrequency != 50
                    && accFrequency != 100 && accFrequency != 250) {
                String msg = "accFrequency must be one of [10, 20, 50, 100, 250], input accFrequency = " + accFrequency + ", multiple = " + multiple;
                LogUtils.e("RealCommand", LogCommon.getPrefix(device) + ", #onError: type = " + ("writeAccSamplingFrequency") + ", code = " + 5000 + ", msg = " + msg);
                if (callback != null)
                    callback.onError(5000, msg);
                return false;
            }
        }

        if (multiple == 4) {
            if (accFrequency != 20 && accFrequency != 40
                    && accFrequency != 100 && accFrequency != 200) {
                String msg = "accFrequency must be one of [20, 40, 100, 200], input accFrequency = " + accFrequency + ", multiple = " + multiple;
                LogUtils.e("RealCommand", LogCommon.getPrefix(device) + ", #onError: type = " + ("writeAccSamplingFrequency") + ", code = " + 5000 + ", msg = " + msg);
                if (callback != null)
                    callback.onError(5000, msg);
                return false;
            }
        }

        return true;
    }

    /**
     * Posts onStart on the main looper instead of calling it directly, so it runs asynchronously
     * even when a wrapper is called on the main thread.
     */
    private static void postOnStart(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
    }

    /**
     * Plain type-1018 read with a 3000 timeout and no fallback, so any error ends
     * readDeviceInfoWrapper's chain.
     */
    private static void readDeviceInfoInternal(Device device, final Callback callback) {
        CommandRequest request = new CommandRequest.Builder().setTimeout(3000).setType(1018).build();
        CommandExecutor.getInstance().executeInternal(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> map) {
                callback.onComplete(map);
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null)
                    callback.onError(code, msg);
            }
        });
    }
}
