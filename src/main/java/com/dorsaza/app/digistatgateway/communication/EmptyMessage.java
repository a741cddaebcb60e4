/*
 * Message with no payload: parsing reads nothing from the parser and serializing yields an empty
 * string. Only its name, which starts as the runtime class's simple name, tells one such message
 * from another.
 */
package com.dorsaza.app.digistatgateway.communication;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public class EmptyMessage implements IWearableMessage {
    @Override
    public void fromXML(@NotNull XmlPullParser parser) {
    }

    @Override
    @NotNull
    public String toXML() {
        return "";
    }

    /**
     * getClass() resolves to the subclass, so a GetSettings_RQ instance starts with the name
     * "GetSettings_RQ".
     */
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
}
