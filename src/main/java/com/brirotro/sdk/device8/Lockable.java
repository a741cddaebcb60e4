/*
 * Exposes a boolean locked state with a getter and a setter, plus a reset operation.
 */
package com.brirotro.sdk.device8;

public interface Lockable {
    void reset();

    boolean isLocked();

    void setLocked(boolean locked);
}
