/*
 * Callbacks a channel reports to: connection progress and loss, each received text message,
 * errors, failed connection attempts and final closing.
 */
package com.brirotro.sdk.channel;

import org.jetbrains.annotations.NotNull;

public interface ChannelListener {
    void onConnected();

    void onConnecting();

    void onDisconnected();

    void onMessageReceived(@NotNull String message);

    void onError(@NotNull Exception exception);

    void onConnectFailed(@NotNull Exception exception);

    void onClosed();
}
