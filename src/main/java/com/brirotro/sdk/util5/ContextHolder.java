/*
 * Keeps an Android Context through a WeakReference, so holding this object does not stop the
 * Context from being garbage-collected. Once it has been collected, getContext returns null and
 * isContextCleared returns true. The constructor goes through setContext, so contextRef is set
 * from the start, and later calls swap in a new reference.
 */
package com.brirotro.sdk.util5;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextHolder {
    @NotNull
    public final String tag;

    public WeakReference<Context> contextRef;

    public ContextHolder(@NotNull Context inputContext) {
        this.tag = ContextHolder.class.getSimpleName();
        setContext(inputContext);
    }

    @Nullable
    public final Context getContext() {
        return this.contextRef.get();
    }

    public final boolean isContextCleared() {
        return this.contextRef.get() == null;
    }

    public final void setContext(@NotNull Context context) {
        this.contextRef = new WeakReference<>(context);
    }
}
