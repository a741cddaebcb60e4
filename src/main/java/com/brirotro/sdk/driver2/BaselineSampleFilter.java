/*
 * Routes one device's samples through a `BaseLineRemover`. `handleSample` pushes each sample into
 * the remover, which was given this object as its listener. The remover hands results back through
 * `onDataPop`, which forwards every non-null sample to the stored callback.
 */
package com.brirotro.sdk.driver2;

import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.open.BaseLineRemover;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BaselineSampleFilter implements BaseLineRemover.Listener {
    @NotNull
    public final BaseLineRemover baselineRemover;
    @NotNull
    public final Device device;
    @NotNull
    public final Function1<SampleData, Unit> callback;

    @NotNull
    public final Device getDevice() {
        return this.device;
    }

    @NotNull
    public final Function1<SampleData, Unit> getCallback() {
        return this.callback;
    }

    public BaselineSampleFilter(@NotNull Device device, @NotNull Function1<? super SampleData, Unit> callback) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.device = device;
        // A callback typed `? super SampleData` accepts any `SampleData`, so holding it as
        // `Function1<SampleData, Unit>` does not change what `invoke` may receive.
        this.callback = (Function1<SampleData, Unit>) callback;
        // `this` is handed out from the constructor, but `device` and `callback` are already
        // assigned, so a pop during or after construction can reach the callback.
        this.baselineRemover = new BaseLineRemover(this.device, this);
    }

    @Override
    public void onDataPop(@NotNull Device device, @Nullable SampleData sample) {
        Intrinsics.checkNotNullParameter(device, "device");
        // The remover's first call only fills its window and pops null: nothing to hand on yet.
        if (sample == null) {
            return;
        }
        this.callback.invoke(sample);
    }

    /**
     * Returns nothing directly: any output arrives later through `onDataPop`, and a given call may
     * produce none.
     */
    public final void handleSample(@NotNull SampleData sample) {
        Intrinsics.checkNotNullParameter(sample, "sample");
        this.baselineRemover.handle(sample);
    }
}
