package com.ellelor.sdk.command.callback;

/**
 * Told when a command got no answer after its retries.
 */
public interface CommandTimeoutCallback {

    void onCommandTimeOut(int command);
}
