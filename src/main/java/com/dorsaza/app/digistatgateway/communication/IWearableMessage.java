/*
 * Contract for XML messages: each is read from a pull parser, written out as a string, and
 * labelled by a name that can be changed.
 */
package com.dorsaza.app.digistatgateway.communication;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public interface IWearableMessage {
    void fromXML(@NotNull XmlPullParser parser);

    @NotNull
    String toXML();

    @NotNull
    String getName();
    void setName(@NotNull String value);
}
