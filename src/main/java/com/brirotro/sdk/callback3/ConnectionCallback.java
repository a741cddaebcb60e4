package com.brirotro.sdk.callback3;

import android.app.Activity;
import com.brirotro.sdk.protocol2.DeviceController2;
import com.brirotro.sdk.util.CommandSender;

/**
 * Each step of the exchange (handshake, retry, stop, sync, checks, block and segment requests) is
 * paired with the sender it concerns; a mode, sequence or window start comes as a plain int.
 */
public interface ConnectionCallback {

    void startHandshake(CommandSender sender);

    void scheduleRetry(CommandSender sender);

    void stopMeasurement(CommandSender sender);

    void sendSyncRequest(int mode, Activity activity, CommandSender sender);

    void scheduleResponseCheck(int sequence, CommandSender sender);

    void scheduleNextCheck(int sequence, CommandSender sender);


    void setCallback(DeviceController2.DeviceCallback2 callback);

    void parseData(byte[] value, CommandSender sender);

    void requestBlock(int windowStart, CommandSender sender);

    void requestSegment(int windowStart, CommandSender sender);
}
