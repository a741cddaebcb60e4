package com.brirotro.sdk.callback3;

import android.app.Activity;
import com.brirotro.sdk.protocol2.ProtocolHandler;
import com.brirotro.sdk.util.CommandSender;

/**
 * A command is sent, resent while no answer comes, and the answer's raw data is read. There is also
 * a slot for a ProtocolHandler.ResultListener.
 */
public interface AuthCallback {
    void onDataReceived(byte[] value, CommandSender sender, Activity activity);

    void sendCommand(CommandSender sender);

    void scheduleResend(CommandSender sender);

    void setListener(ProtocolHandler.ResultListener resultListener);
}
