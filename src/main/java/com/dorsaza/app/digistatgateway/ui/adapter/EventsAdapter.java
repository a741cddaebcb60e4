/*
 * Shows a list of event strings as rows and reports the text of a tapped row to one
 * IEventsClickListener. Rows alternate background colour: getItemViewType gives even positions
 * type 1, and onCreateViewHolder paints only type-1 holders light grey. This keeps the striping
 * correct when holders are recycled. The list is kept by reference, so callers that change it must
 * notify the adapter themselves.
 */
package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.ui.listener.IEventsClickListener;
import com.brirotro.sdk.log.Logs;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class EventsAdapter
        extends RecyclerView.Adapter<EventsAdapter.EventHolder> {

    /**
     * This is the caller's own list, not a copy, and getData returns the same object.
     */
    @NotNull private final List<String> data;

    private final String TAG;

    /**
     * Stays null until setClickListener is called, and is read only when a row is tapped.
     */
    private IEventsClickListener clickListener;

    public EventsAdapter(@NotNull List<String> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        this.data = data;
        this.TAG = EventsAdapter.class.getSimpleName();
    }

    @NotNull
    public final List<String> getData() {
        return this.data;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.data.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Position 0 gives 1, position 1 gives 0, position 2 gives 1, and so on.
        return position % 2 == 0 ? 1 : 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(@NotNull final EventHolder eventHolder, int position) {
        Intrinsics.checkNotNullParameter(eventHolder, "holder");
        String item = this.data.get(position);
        // A new listener is set on every bind so that a recycled holder reports the item at its
        // current position, not an earlier one.
        eventHolder.getViewEventText().setText(item);
        eventHolder.getViewEventText()
                .setOnClickListener(
                        view -> {
                            // Logs the tapped text at verbose level under the class's simple name.
                            Logs.LogDispatcher.verbose(
                                    this.TAG,
                                    String.format(
                                            "onClick: item=%s"
                                            , Arrays.copyOf(new Object[]{item}, 1)));
                            IEventsClickListener listener = this.clickListener;
                            if (listener == null) {
                                // A tap before setClickListener throws here, so the listener must
                                // be set before rows can be clicked.
                                Intrinsics.throwUninitializedPropertyAccessException("clickListener");
                                listener = null;
                            }
                            listener.onClick(item);
                        });
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    @NotNull
    public EventHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.event_row, parent, false);
        Intrinsics.checkNotNull(view);
        EventHolder eventHolder = new EventHolder(view);
        // The colour is set once per holder, which works because RecyclerView reuses a holder only
        // for rows of the same view type.
        if (viewType == 1) {
            eventHolder.getViewEventText()
                    .setBackgroundColor(
                            eventHolder.getViewEventText().getResources().getColor(R.color.colorLightGrey2));
        }
        return eventHolder;
    }

    public final void setClickListener(@NotNull IEventsClickListener clickListener) {
        Intrinsics.checkNotNullParameter(clickListener, "clickListener");
        this.clickListener = clickListener;
    }

    public static final class EventHolder
            extends RecyclerView.ViewHolder {

        @NotNull private final TextView viewEventText;

        public EventHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View eventTextView = view.findViewById(R.id.event_text);
            Intrinsics.checkNotNullExpressionValue(eventTextView, "findViewById(...)");
            this.viewEventText = (TextView) eventTextView;
        }

        @NotNull
        public final TextView getViewEventText() {
            return this.viewEventText;
        }
    }
}
