/*
 * Base for outbound messages: subclasses supply toXML, and the name starts as the concrete class's
 * simple name. fromXML throws IllegalStateException unless a subclass overrides it, since these
 * messages are only serialized.
 */
package com.dorsaza.app.digistatgateway.communication;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public abstract class MessageSent implements IWearableMessage {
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
    public void fromXML(@NotNull XmlPullParser parser) {
        throw new IllegalStateException("parsing output class");
    }
}
