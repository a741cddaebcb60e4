/*
 * Forwards each of the four Callback events unchanged to one delegate, which setDelegate can swap
 * at runtime so later events go to the new target.
 */
package com.brirotro.sdk.callback5;

import com.brirotro.sdk.Callback;

import java.util.Map;
import java.util.Objects;

/**
 * Callback 代理，实现 callback 链式调用
 */
public class CallbackWrapper implements Callback {

    public Callback delegate;

    public CallbackWrapper(Callback delegate) {
        Objects.requireNonNull(delegate);
        this.delegate = delegate;
    }

    /**
     * Leaves delegate null, so setDelegate must run before any event is forwarded or the
     * forwarding call throws NullPointerException.
     */
    public CallbackWrapper() {
    }

    @Override
    public void onCancel() {
        this.delegate.onCancel();
    }

    @Override
    public void onComplete(Map<String, Object> data) {
        this.delegate.onComplete(data);
    }

    @Override
    public void onError(int code, String msg) {
        this.delegate.onError(code, msg);
    }

    @Override
    public void onStart() {
        this.delegate.onStart();
    }

    public void setDelegate(Callback delegate) {
        Objects.requireNonNull(delegate);
        this.delegate = delegate;
    }
}
