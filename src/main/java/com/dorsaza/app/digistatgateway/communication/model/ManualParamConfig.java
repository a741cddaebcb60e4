/*
 * Mutable holder that pairs an event text, which starts empty, with a list of manual parameters.
 * The getter returns the live list, so callers fill or clear it directly instead of through a
 * setter.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ManualParamConfig {
    @NotNull
    private String eventTxt = "";
    @NotNull
    private final List<ManualParameter> manualParams = new ArrayList<>();

    @NotNull
    public final String getEventTxt() {
        return this.eventTxt;
    }

    public final void setEventTxt(@NotNull String eventTxt) {
        // A null text is rejected with an exception before the field changes.
        Intrinsics.checkNotNullParameter(eventTxt, "<set-?>");
        this.eventTxt = eventTxt;
    }

    @NotNull
    public final List<ManualParameter> getManualParams() {
        return this.manualParams;
    }
}
