package com.brirotro.sdk.retry;

import com.brirotro.sdk.function.RetryDecider;

/**
 * Each constant ignores the count and error and always returns itself.
 */
public enum RetryDecision implements RetryDecider<Long, Throwable, RetryDecision> {

    STOP, ERROR, SKIP, RETRY;

    @Override
    public RetryDecision apply(Long retryCount, Throwable throwable) {
        return this;
    }
}
