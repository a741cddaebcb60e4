/*
 * Contract for a connection that is also a writer: callers connect, then startReceiving, while
 * events go to an optional listener and closed and running states are exposed as flags.
 */
package com.brirotro.sdk.channel;

import com.dorsaza.app.digistatgateway.network.channel.IWriter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Channel extends IWriter, AutoCloseable  {
    void setListener(@Nullable ChannelListener listener);

    @Override
    void close();

    void connect();

    void startReceiving();

    @NotNull
    AtomicBoolean isClosed();

    @NotNull
    AtomicBoolean isRunning();

    @Nullable
    ChannelListener getListener();
}
