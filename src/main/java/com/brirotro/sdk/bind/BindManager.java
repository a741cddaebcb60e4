package com.brirotro.sdk.bind;

import android.text.TextUtils;

import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.log3.LogTool;

/**
 * The watch that the SDK is bound to: its address is the one DeviceManager keeps for it.
 */
public class BindManager {

    /** Set once the SDK's core is initialised (SdkApp.initCore). */
    public static boolean ready;

    /** The bound watch's serial number; null while none was read. */
    public static String serialNumber;

    public static void init() {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    /** Starts or stops the SDK's log file. */
    public static void setDebugEnabled(boolean on) {
        if (on) {
            LogTool.initLogging();
        } else {
            LogTool.stopLogging();
        }
    }

    /** The folder the SDK's log file is written to. */
    public static void setLogPath(String path) {
        LogTool.INSTANCE.logDir = path;
    }

    public static boolean isBound() {
        return !TextUtils.isEmpty(getMacAddress());
    }

    public static boolean isConnected() {
        return ConnectStateHelper.getInstance().isConnected();
    }

    public static String getMacAddress() {
        return DeviceManager.getCurrentDevice().getConfig().macAddress;
    }

    /**
     * Writes a frame that the native protocol library made (Dispatcher.bindBytes) to the connected
     * watch.
     */
    public static void bind(byte[] data) {
        ConnectStateHelper.getInstance().write(data);
    }

    /**
     * Connects the bound watch through AutoConnectPresenter, which reconnects it after a drop.
     */
    public static void startAutoConnect() {
        ConnectStateHelper.getInstance().connectByAddress(getMacAddress());
    }
}
