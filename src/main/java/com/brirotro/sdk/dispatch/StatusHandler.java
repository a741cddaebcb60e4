package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Data processor for the watch's information replies, kept as DeviceManager's settings that
 * SdkQuery returns and handed to the DeviceEventCallbacks listeners. The tree names no codes for
 * them; the watch answers under the code of the command that asks: 204 basic information, 205
 * function table (also the device summary's reply), JSON; 207 MAC address, plain text.
 */
public final class StatusHandler {

    public static final int BASIC_INFO = 204;
    public static final int FUNCTION_INFO = 205;
    public static final int MAC_ADDRESS = 207;

    public static boolean isSupported(final int type) {
        return type == BASIC_INFO || type == FUNCTION_INFO || type == MAC_ADDRESS;
    }

    /**
     * The replies arrive on the data path only; events are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        String json = ByteDecoder.decode(data);
        switch (type) {
            case BASIC_INFO: {
                BasicInfo info = new Gson().fromJson(json, BasicInfo.class);
                DeviceManager.getInstance().basicInfo = info;
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetBasicInfo(info));
            }
            break;
            case FUNCTION_INFO: {
                FunctionTable table = new Gson().fromJson(json, FunctionTable.class);
                DeviceManager.getInstance().functionTable = table;
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetFunctionTable(table));
            }
            break;
            case MAC_ADDRESS:
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetMacAddress(json));
                break;
        }
    }
}
