/*
 * Receives warnings and data bytes tied to a CommandSender, and holds an InfoParser.InfoListener.
 */
package com.brirotro.sdk.callback3;

import com.brirotro.sdk.protocol2.InfoParser;
import com.brirotro.sdk.util.CommandSender;

public interface TransferListener {
    void onWarning(String message);

    void onData(CommandSender sender, byte[] data);

    void setTransferListener(InfoParser.InfoListener listener);
}
