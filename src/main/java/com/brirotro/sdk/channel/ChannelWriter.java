/*
 * Runs a channel on its own thread and passes sends to it without blocking the caller. Starting
 * this thread calls connect and then startReceiving on that thread. Each send is queued on a
 * thread pool, whose task calls the channel's send with the same message and callback. Closing is
 * delegated to the channel.
 */
package com.brirotro.sdk.channel;

import com.dorsaza.app.digistatgateway.network.channel.IWriter;
import kotlin.jvm.internal.Intrinsics;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChannelWriter extends Thread implements IWriter, AutoCloseable {

    public ExecutorService executor;

    @NotNull
    public final Channel channel;

    public ChannelWriter(@NotNull Channel channel) {
        super();
        Intrinsics.checkParameterIsNotNull(channel, "channel");
        this.channel = channel;
        // A cached pool reuses idle threads and creates new ones as needed, so concurrent sends
        // can reach the channel in parallel and in no fixed order.
        this.executor = Executors.newCachedThreadPool();
    }

    @NotNull
    public final Channel getChannel() {
        return this.channel;
    }

    /**
     * The queued task calls this helper, which passes the callback through unchanged, so the
     * channel reports success or failure.
     */
    public static final void dispatch(ChannelWriter channelWriter, final String message, final MessageCallback messageCallback) {
        channelWriter.channel.send(message, messageCallback);
    }

    @Override
    public void send(@NotNull final String message, @Nullable final MessageCallback messageCallback) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        final ChannelWriter channelWriter = this;
        executor.submit(new Runnable() {
            public final void run() {
                ChannelWriter.dispatch(channelWriter, message, messageCallback);
            }
        });
    }

    @Override
    public void close() {
        channel.close();
    }

    @Override
    public void run() {
        this.channel.connect();
        this.channel.startReceiving();
    }
}
