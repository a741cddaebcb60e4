/*
 * Mutable flag holder; the no-arg constructor leaves allow false, and setAllow returns this for
 * chaining.
 */
package com.brirotro.sdk.open.config;

public class NetworkGrantConfig {
    public boolean allow;

    public NetworkGrantConfig(boolean allow) {
        this.allow = allow;
    }

    public NetworkGrantConfig() {

    }

    public NetworkGrantConfig setAllow(boolean allow) {
        this.allow = allow;
        return this;
    }
}
