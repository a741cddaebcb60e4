package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.DeviceTime;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.health3.HIDInfo;
import com.brirotro.sdk.health3.NoticeSwitchStatus;
import com.brirotro.sdk.health3.SerialNumberInfo;
import com.brirotro.sdk.health3.SoftVersionInfo;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Data processor for the watch's information replies, each JSON data handed to the
 * DeviceEventCallbacks listeners. The tree names no codes for them; the stand-in library numbers
 * them, the reply under the code of the command that asks for it: 240 time, 241 basic information,
 * 242 function table (also the device summary's reply), 243 serial number, 244 software versions,
 * 245 notice switches, 246 HID information, 247 MAC address (plain text).
 */
public final class StatusHandler {

    public static final int TIME = 240;
    public static final int BASIC_INFO = 241;
    public static final int FUNCTION_TABLE = 242;
    public static final int SERIAL_NUMBER = 243;
    public static final int SOFT_VERSION = 244;
    public static final int NOTICE_SWITCH = 245;
    public static final int HID_INFO = 246;
    public static final int MAC_ADDRESS = 247;

    public static boolean isSupported(final int type) {
        return type >= TIME && type <= MAC_ADDRESS;
    }

    /**
     * The replies arrive on the data path only; events are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        String json = ByteDecoder.decode(data);
        Gson gson = new Gson();
        switch (type) {
            case TIME: {
                DeviceTime time = gson.fromJson(json, DeviceTime.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetTime(time));
            }
            break;
            case BASIC_INFO: {
                BasicInfo info = gson.fromJson(json, BasicInfo.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetBasicInfo(info));
            }
            break;
            case FUNCTION_TABLE: {
                FunctionTable table = gson.fromJson(json, FunctionTable.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetFunctionTable(table));
            }
            break;
            case SERIAL_NUMBER: {
                SerialNumberInfo info = gson.fromJson(json, SerialNumberInfo.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetSNInfo(info));
            }
            break;
            case SOFT_VERSION: {
                SoftVersionInfo info = gson.fromJson(json, SoftVersionInfo.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetDeviceSummarySoftVersionInfo(info));
            }
            break;
            case NOTICE_SWITCH: {
                NoticeSwitchStatus status = gson.fromJson(json, NoticeSwitchStatus.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetNoticeCenterSwitchStatus(status));
            }
            break;
            case HID_INFO: {
                HIDInfo info = gson.fromJson(json, HIDInfo.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetHIDInfo(info));
            }
            break;
            case MAC_ADDRESS:
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetMacAddress(json));
                break;
        }
    }
}
