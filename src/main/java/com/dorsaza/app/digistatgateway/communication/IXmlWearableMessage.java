/*
 * Message contract that parses from a whole XML string instead of a pull parser.
 */
package com.dorsaza.app.digistatgateway.communication;

import org.jetbrains.annotations.NotNull;

public interface IXmlWearableMessage {
    void fromXML(@NotNull String xml);

    @NotNull
    String toXML();
}
