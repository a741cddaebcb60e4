package com.brirotro.sdk.callback3;

import android.app.Activity;
import com.brirotro.sdk.protocol2.ProtocolHandler;
import com.brirotro.sdk.util.CommandSender;

/**
 * The authentication exchange is start, raw data, then end. There is also a slot for a
 * ProtocolHandler.ResultListener.
 */
public interface AuthCallback {
    void onAuthData(byte[] value, CommandSender sender, Activity activity);

    void onAuthStart(CommandSender sender);

    void onAuthEnd(CommandSender sender);

    void setResultListener(ProtocolHandler.ResultListener resultListener);
}
