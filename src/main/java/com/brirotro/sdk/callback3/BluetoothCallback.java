package com.brirotro.sdk.callback3;

import android.app.Activity;
import android.content.Context;
import com.brirotro.sdk.protocol2.PacketParser;
import com.brirotro.sdk.util.CommandSender;

/**
 * Connect, start, stop and reset events are each reported with their CommandSender. Raw bytes
 * arrive through onDataReceived or onReceive.
 */
public interface BluetoothCallback {

    void requestInfo(CommandSender sender);

    void syncTime(CommandSender sender);


    void parsePacket(byte[] value, CommandSender sender, Activity activity);

    void setCallback(PacketParser.Callback2 callback2);

    void onReceive(byte[] value, Context context);

    void requestStatus(CommandSender sender);

    void requestData(CommandSender sender);

    void requestFirmware(CommandSender sender);
}
