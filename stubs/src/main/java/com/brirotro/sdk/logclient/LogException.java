package com.brirotro.sdk.logclient;

/**
 * Stand-in for the cloud log service client: a request the service refused.
 */
public class LogException extends Exception {
    public LogException(String message) {
        super(message);
    }
}
