/*
 * Parses an inbound message that switches waveform sending on or off. On each SendWaveforms start
 * tag it reads the enabled attribute into a boolean field; other tags are ignored.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageReceived;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.util5.XmlParserHelper;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public final class WaveformsStatus_RQ extends MessageReceived {

    /**
     * Starts false, and keeps its earlier value if the message has no SendWaveforms element.
     */
    private boolean enabled;

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public void fromXML(@NotNull XmlPullParser parser) {
        Intrinsics.checkNotNullParameter(parser, "parser");
        XmlParserHelper.Companion.parseParserCallback(parser, (tag, event, unused) -> {
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(unused, "<unused var>");
            if (event == XmlPullParser.START_TAG && Intrinsics.areEqual(tag, "SendWaveforms")) {
                // The attribute is read through the outer parser argument, not the callback's
                // third argument.
                String value = parser.getAttributeValue("", "enabled");
                // A missing attribute gives false; Boolean.parseBoolean accepts only "true" in any
                // case, so "TRUE" gives true while "yes" or "1" gives false.
                enabled = value != null ? Boolean.parseBoolean(value) : false;
            }
            return Unit.INSTANCE;
        });
    }
}
