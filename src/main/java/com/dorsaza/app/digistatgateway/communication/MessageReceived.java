/*
 * Base for inbound messages: subclasses supply fromXML, and the name starts as the concrete
 * class's simple name. toXML throws IllegalStateException unless a subclass overrides it, since
 * these messages are only parsed.
 */
package com.dorsaza.app.digistatgateway.communication;

import org.jetbrains.annotations.NotNull;

public abstract class MessageReceived implements IWearableMessage {
    @NotNull
    private String name = getClass().getSimpleName();
    @Override
    @NotNull
    public String getName() {
        return name;
    }
    @Override
    public void setName(@NotNull String value) {
        name = value;
    }

    @Override
    @NotNull
    public String toXML() {
        throw new IllegalStateException("serializing input class");
    }
}
