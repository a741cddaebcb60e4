package com.dorsaza.app.digistatgateway.message;

import com.brirotro.sdk.message2.ForwardingMessageStore;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the messages passed to push. The count is reset in reset, which remove and removeById call before
 * delegating.
 */
public final class MessageLimiter
        extends ForwardingMessageStore {

    public final int limit;

    @NotNull public final AtomicInteger count;

    public MessageLimiter(int limit) {
        super();
        this.limit = limit;
        this.count = new AtomicInteger(0);
    }

    @Override
    public void reset() {
        this.count.set(0);
    }

    @Override
    public boolean remove(@NotNull Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        reset();
        return super.remove(message);
    }

    @Override
    public boolean removeById(long id) {
        reset();
        return super.removeById(id);
    }

    /**
     * With limit 3, the first two messages after a reset get the default severity and later ones
     * keep their own. A limit of 1 or less downgrades none.
     */
    @Override
    public void push(@NotNull Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Messages below the limit are downgraded to the default severity.
        if (this.count.incrementAndGet() < this.limit) {
            message.setSeverity(Message.Severity.MESSAGE_SEVERITY_DEFAULT);
        }
        super.push(message);
    }
}
