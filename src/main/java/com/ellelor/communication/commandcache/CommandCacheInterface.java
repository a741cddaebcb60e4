package com.ellelor.communication.commandcache;

/**
 * Sends one queued command when its turn comes.
 */
public interface CommandCacheInterface {

    void commandListener();
}
