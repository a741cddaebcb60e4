package com.brirotro.sdk.bind;

import android.text.TextUtils;

import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.database.DeviceManager;

/**
 * The watch that the SDK is bound to: its address is the one DeviceManager keeps for it.
 */
public class BindManager {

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
