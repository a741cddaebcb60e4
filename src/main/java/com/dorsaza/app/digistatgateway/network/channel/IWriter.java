/*
 * Declares a writer that sends a text message with an optional callback, plus a static helper that
 * passes null for the callback when the default-argument mask says it was left out.
 */
package com.dorsaza.app.digistatgateway.network.channel;

import com.brirotro.sdk.channel.MessageCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWriter {
    void send(@NotNull String message, @Nullable MessageCallback callback);

    final class IWriterDefaultImpls {
        // Default-argument bridge: bit 2 of the mask means the callback was omitted.
        public static void sendWithDefaults(IWriter writer, String message, MessageCallback callback, int mask, Object unused) {
            // A non-null last argument marks a super call, and the helper rejects it.
            if (unused != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: send");
            }
            writer.send(message, (mask & 2) != 0 ? null : callback);
        }
    }
}
