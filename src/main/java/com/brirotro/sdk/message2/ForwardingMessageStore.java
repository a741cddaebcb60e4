/*
 * Implements MessageStore by delegating each call to the shared MessageBus companion, so instances
 * hold no state of their own. all, remove, removeById and push hand back whatever MessageBus
 * returns. reset does nothing.
 */
package com.brirotro.sdk.message2;

import com.dorsaza.app.digistatgateway.message.Message;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ForwardingMessageStore implements com.brirotro.sdk.message2.MessageStore {
    @NotNull
    @Override
    public List<Message> all() {
        return MessageBus.Companion.all();
    }

    public void reset() {
        // Intentionally empty.
    }

    @Override
    public boolean remove(@NotNull Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        return MessageBus.Companion.remove(message);
    }

    @Override
    public boolean removeById(long id) {
        return MessageBus.Companion.removeById(id);
    }

    @Override
    public void push(@NotNull Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        MessageBus.Companion.push(message);
    }
}
