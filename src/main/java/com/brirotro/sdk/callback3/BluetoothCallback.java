package com.brirotro.sdk.callback3;

import android.app.Activity;
import android.content.Context;
import com.brirotro.sdk.protocol2.PacketParser;
import com.brirotro.sdk.util.CommandSender;

/**
 * Each request (info, time, status, data, firmware) goes out through its CommandSender. Raw bytes
 * arrive through parsePacket or onReceive.
 */
public interface BluetoothCallback {

    void requestInfo(CommandSender sender);

    void syncTime(CommandSender sender);


    void parsePacket(byte[] value, CommandSender sender, Activity activity);

    void setCallback(PacketParser.Callback2 callback);

    void onReceive(byte[] value, Context context);

    void requestStatus(CommandSender sender);

    void requestData(CommandSender sender);

    void requestFirmware(CommandSender sender);
}
