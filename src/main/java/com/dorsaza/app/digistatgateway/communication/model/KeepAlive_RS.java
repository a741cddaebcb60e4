/*
 * Parses a keep-alive reply by reading the text of a Timestamp start element into a long field.
 * Checked exceptions from the parser are rethrown from inside the callback without being wrapped.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageReceived;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.util5.XmlParserHelper;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public final class KeepAlive_RS extends MessageReceived {
    /**
     * Keeps 0, or any earlier value, when the reply has no Timestamp element.
     */
    private long timestamp;

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long value) {
        this.timestamp = value;
    }

    @Override
    public void fromXML(@NotNull XmlPullParser parser) {
        Intrinsics.checkNotNullParameter(parser, "parser");

        XmlParserHelper.Companion.parseParserCallback(parser, (tag, event, p) -> {
            // The try/catch is needed because nextText declares checked exceptions that the
            // callback's functional interface cannot declare.
            try {
                Intrinsics.checkNotNullParameter(tag, "tag");
                Intrinsics.checkNotNullParameter(p, "p");

                // nextText reads the element's text and moves the parser to its end tag.
                if (event == XmlPullParser.START_TAG && Intrinsics.areEqual(tag, "Timestamp")) {
                    String text = p.nextText();
                    Intrinsics.checkNotNull(text);

                    // The text must be a bare integer: "12345" gives 12345L, while " 12345" or an
                    // empty string makes Long.parseLong throw NumberFormatException.
                    timestamp = Long.parseLong(text);
                }

                return Unit.INSTANCE;
            } catch (Throwable thrown) {
                // The leading throw satisfies the compiler, since sneakyThrow never returns
                // normally.
                throw sneakyThrow(thrown);
            }
        });
    }

    // Rethrows checked parser exceptions from inside the callback unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no cast happens and the original throwable leaves
        // unchanged.
        throw (T) thrown;
    }
}
