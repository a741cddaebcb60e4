/*
 * Retry outcomes that also act as functions: applying any constant ignores both arguments and
 * returns that constant.
 */
package com.brirotro.sdk.retry;

import io.reactivex.functions.BiFunction;

public enum RetryDecision implements BiFunction<Long, Throwable, RetryDecision> {

    STOP, ERROR, SKIP, RETRY;

    @Override
    public RetryDecision apply(Long retryCount, Throwable throwable) {
        return this;
    }
}
