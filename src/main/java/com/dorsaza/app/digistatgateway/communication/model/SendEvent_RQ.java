/*
 * Outbound event serialized as one self-closing Event element carrying the error code and the
 * event text. The text passes through base64Encode before it is placed inside the single-quoted
 * attribute.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageSent;
import com.brirotro.sdk.error.ErrorCode;
import com.brirotro.sdk.error.ErrorInfo;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.util5.StringUtilsKt;

import org.jetbrains.annotations.NotNull;

public final class SendEvent_RQ extends MessageSent {

    @NotNull
    private final ErrorInfo event;

    public SendEvent_RQ(@NotNull ErrorInfo event) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.event = event;
    }

    @NotNull
    public final ErrorInfo getEvent() {
        return this.event;
    }

    @Override
    @NotNull
    public String toXML() {
        ErrorCode code = this.event.getCode();
        String text = StringUtilsKt.base64Encode(this.event.getText());

        // The code is joined by string concatenation, so its toString() form is what appears in
        // the code attribute.
        return "<Event code='" + code + "' text='" + text + "' />";
    }
}
