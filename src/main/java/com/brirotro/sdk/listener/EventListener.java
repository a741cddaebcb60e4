package com.brirotro.sdk.listener;

import com.brirotro.sdk.model.ParsedPacket;

/**
 * Events of the monitor's send task: a reply that arrived, or a request left unanswered.
 */
public interface EventListener {

    void onPacket(ParsedPacket packet);

    void onSendFailed();
}
