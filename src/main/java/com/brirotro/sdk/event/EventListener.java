package com.brirotro.sdk.event;

import org.jetbrains.annotations.NotNull;

/**
 * Told of a named application event, such as "ConnectionChange" when the server address changes.
 */
public interface EventListener {
    void onEvent(@NotNull String event);
}
