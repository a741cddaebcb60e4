/*
 * Exposes a boolean active state that implementers can read and set.
 */
package com.brirotro.sdk.device8;

public interface Activatable {

    boolean isActive();

    void setActive(boolean active);
}
