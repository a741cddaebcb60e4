/*
 * Mutable flag holder; the no-arg constructor leaves allow false, and setAllow returns this for
 * chaining.
 */
package com.brirotro.sdk.open.config;

public class LocationGrantConfig {

    public boolean allow;

    public LocationGrantConfig(boolean allow) {
        this.allow = allow;
    }

    public LocationGrantConfig() {

    }

    public LocationGrantConfig setAllow(boolean allow) {
        this.allow = allow;
        return this;
    }
}
