/*
 * Holder for a separator row that keeps the row's single text view.
 */
package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class SeparatorViewHolder
        extends RecyclerView.ViewHolder {

    @NotNull public TextView text;

    public SeparatorViewHolder(@NotNull View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        // The lookup is null-checked and cast, so the inflated layout must contain
        // txtWearableSeparator as a TextView, or construction throws.
        View textView = view.findViewById(R.id.txtWearableSeparator);
        Intrinsics.checkNotNullExpressionValue(textView, "findViewById(...)");
        this.text = (TextView) textView;
    }

    @NotNull
    public final TextView getText() {
        return this.text;
    }

    /**
     * Replacing the field does not move or re-parent any view; later binding simply writes to the
     * new one.
     */
    public final void setText(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.text = textView;
    }
}
