/*
 * Inbound generic response whose fromXML only checks that the parser is non-null and calls nothing
 * on it, so the parser position is left where it was.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageReceived;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public final class General_RS extends MessageReceived {
    @Override
    public void fromXML(@NotNull XmlPullParser parser) {
        Intrinsics.checkNotNullParameter(parser, "parser");
    }
}
