package com.brirotro.sdk.callback3;

import android.app.Activity;
import com.brirotro.sdk.protocol2.DeviceController2;
import com.brirotro.sdk.util.CommandSender;

/**
 * Actions, commands, responses, statuses and events arrive as plain int codes, each paired with
 * the sender it concerns.
 */
public interface ConnectionCallback {

    void onOpen(CommandSender sender);

    void onClose(CommandSender sender);

    void onReady(CommandSender sender);

    void onRequest(int action, Activity activity, CommandSender sender);

    void onCommand(int command, CommandSender sender);

    void onResponse(int response, CommandSender sender);


    void setDeviceCallback(DeviceController2.DeviceCallback2 deviceCallback2);

    void onData(byte[] value, CommandSender sender);

    void onStatus(int status, CommandSender sender);

    void onEvent(int event, CommandSender sender);
}
