package com.brirotro.sdk.listener;

/**
 * Events of the monitor's send task.
 */
public interface EventListener {

    void onSendFailed();
}
