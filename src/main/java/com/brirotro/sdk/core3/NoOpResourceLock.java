/*
 * Implements ResourceLock with acquire and release calls that do nothing, so callers run without
 * any locking.
 */
package com.brirotro.sdk.core3;

public final class NoOpResourceLock implements ResourceLock{
    @Override
    public void acquire() {

    }

    @Override
    public void release() {

    }
}
