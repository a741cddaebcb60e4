/*
 * Subclass of SendDataset_RQ that passes serial, parameters and the gzip flag straight to the
 * superclass constructor and adds no behaviour of its own.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;
import kotlin.jvm.internal.Intrinsics;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class SendCachedDataset_RQ extends SendDataset_RQ {
    public SendCachedDataset_RQ(@NotNull String serial, @NotNull Collection<? extends Parameter> params, boolean isGzipped) {
        super(serial, params, isGzipped);
        // Java requires super(...) to run first, so these null checks run only after the
        // superclass constructor has received the arguments.
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(params, "params");
    }
}
