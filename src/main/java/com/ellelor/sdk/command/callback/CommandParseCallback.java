package com.ellelor.sdk.command.callback;

/**
 * Receives each complete command that a device sent: its id and its content.
 */
public interface CommandParseCallback {

    void onCommandParse(int command, byte[] data);
}
