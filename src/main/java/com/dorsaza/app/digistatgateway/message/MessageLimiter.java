package com.dorsaza.app.digistatgateway.message;

import com.brirotro.sdk.message2.vvf;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the messages passed to vvh. The count is reset in vva, which vvb and vvc call before
 * delegating.
 */
public final class MessageLimiter
        extends vvf {

    public final int limit;

    @NotNull public final AtomicInteger count;

    public MessageLimiter(int limit) {
        super();
        this.limit = limit;
        this.count = new AtomicInteger(0);
    }

    @Override
    public void vva() {
        this.count.set(0);
    }

    @Override
    public boolean vvb(@NotNull Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        vva();
        return super.vvb(message);
    }

    @Override
    public boolean vvc(long j) {
        vva();
        return super.vvc(j);
    }

    /**
     * With limit 3, the first two messages after a reset get the default severity and later ones
     * keep their own. A limit of 1 or less downgrades none.
     */
    @Override
    public void vvh(@NotNull Message message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Messages below the limit are downgraded to the default severity.
        if (this.count.incrementAndGet() < this.limit) {
            message.setSeverity(Message.Severity.MESSAGE_SEVERITY_DEFAULT);
        }
        super.vvh(message);
    }
}
