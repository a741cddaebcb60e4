package com.brirotro.sdk.health;

/**
 * Thrown when a call reaches a monitor bound under another monitor type.
 */
public class MonitorStateException extends RuntimeException {

    public MonitorStateException(String message) {
        super(message);
    }
}
