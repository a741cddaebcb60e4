/*
 * Adapts a TimeLimitedMeasureWithTimeout to a no-argument Kotlin function: invoking it calls
 * onTimeout on the object passed to the constructor and returns Unit, so it can serve as a
 * DelayedTask action.
 */
package com.dorsaza.app.digistatgateway.wearable.core.measure;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShutdownOnTimeout extends FunctionReferenceImpl implements Function0 {

    public ShutdownOnTimeout(Object timeLimit) {
        super(0, timeLimit, TimeLimitedMeasureWithTimeout.class, "shutdown", "shutdown()V", 0);
    }

    @Override
    public Object invoke() {
        invokeTarget();
        return Unit.INSTANCE;
    }

    public final void invokeTarget() {
        ((TimeLimitedMeasureWithTimeout) receiver).onTimeout();
    }
}
