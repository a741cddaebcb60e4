/*
 * Notified when a writer connects or disconnects, with that writer passed in.
 */
package com.brirotro.sdk.channel;

import com.dorsaza.app.digistatgateway.network.channel.IWriter;

import org.jetbrains.annotations.NotNull;

public interface WriterListener {
    void onConnected(@NotNull IWriter writable);
    void onDisconnected(@NotNull IWriter writable);
}
