package com.brirotro.sdk.prefs;

import org.jetbrains.annotations.NotNull;

/**
 * Primitive writes arrive here boxed, as Boolean, Integer, Long or Float.
 */
public interface ValueListener {

    /* Called after a value has been written under the given key. */
    void onValueChanged(@NotNull String key, @NotNull Object value);
}
