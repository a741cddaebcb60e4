/*
 * Outbound keep-alive whose XML is one Timestamp element holding the current epoch milliseconds,
 * read afresh on each toXML call.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageSent;

import org.jetbrains.annotations.NotNull;

public final class KeepAlive_RQ extends MessageSent {
    @Override
    @NotNull
    public String toXML() {
        return "<Timestamp>" + System.currentTimeMillis() + "</Timestamp>";
    }
}
