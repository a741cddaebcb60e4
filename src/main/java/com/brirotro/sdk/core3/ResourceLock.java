/*
 * Declares a lock that callers take with acquire and give back with release.
 */
package com.brirotro.sdk.core3;

public interface ResourceLock {
    void acquire();
    void release();
}
