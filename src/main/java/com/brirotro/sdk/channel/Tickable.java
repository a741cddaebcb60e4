/*
 * Contract for anything driven by repeated calls to a tick method.
 */
package com.brirotro.sdk.channel;

public interface Tickable {
    void tick();
}
