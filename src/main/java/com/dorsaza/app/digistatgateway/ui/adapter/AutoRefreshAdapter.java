package com.dorsaza.app.digistatgateway.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.common.RepeatingCall;
import com.brirotro.sdk.core3.SchedulerHolder;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter base that redraws all rows on start, then again each time its RepeatingCall fires, until
 * cancel is called.
 */
public abstract class AutoRefreshAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T> {

    @NotNull private final RepeatingCall repeatingCall;

    public AutoRefreshAdapter() {
        this.repeatingCall =
                new RepeatingCall(
                        60000L,
                        () -> {
                            SchedulerHolder.Companion.execute(() -> {
                                notifyDataSetChanged();
                                return Unit.INSTANCE;
                            });
                            return true;
                        });
    }

    public final void cancel() {
        this.repeatingCall.cancel();
    }

    public final void start() {
        // Redraws once right away, then starts the repeating call.
        SchedulerHolder.Companion.execute(() -> {
            notifyDataSetChanged();
            return Unit.INSTANCE;
        });
        this.repeatingCall.invoke();
    }
}
