/*
 * Base for disposables whose cleanup must run on the Android main thread. Subclasses supply
 * onDispose, and assertMainThread lets them check which thread they are on.
 */
package com.brirotro.sdk.lifecycle;

import android.os.Looper;

import io.reactivex.disposables.Disposable;
import com.brirotro.sdk.executor.MainExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MainThreadDisposable implements Disposable {

    /** disposed should be set and checked on both threads */
    public final AtomicBoolean disposed = new AtomicBoolean();

    @Override public final void dispose() {
        // compareAndSet lets only the first dispose from any thread run onDispose; later calls do
        // nothing.
        if (disposed.compareAndSet(false, true)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onDispose();
            } else {
                // When onDispose is posted, isDisposed already returns true before onDispose has
                // run.
                MainExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        onDispose();
                    }
                });
            }
        }
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().getName());
        }
    }

    @Override
    public final boolean isDisposed() {
        return disposed.get();
    }

    public abstract void onDispose();
}
