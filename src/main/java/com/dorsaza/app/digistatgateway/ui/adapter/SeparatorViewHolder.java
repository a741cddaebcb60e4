package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import com.brirotro.sdk.le.k;

import org.jetbrains.annotations.NotNull;

/**
 * The layout must hold a TextView with id txtWearableSeparator, or the cast throws.
 */
public final class SeparatorViewHolder
        extends RecyclerView.ViewHolder {

    @NotNull private TextView text;

    public SeparatorViewHolder(@NotNull View view) {
        super(view);
        k.vvp(view, "view");
        View findViewById = view.findViewById(R.id.txtWearableSeparator);
        k.vvo(findViewById, "findViewById(...)");
        this.text = (TextView) findViewById;
    }

    @NotNull
    public final TextView getText$app_release() {
        return this.text;
    }

    /**
     * Only swaps the stored reference. The inflated view stays in place.
     */
    public final void setText$app_release(@NotNull TextView textView) {
        k.vvp(textView, "<set-?>");
        this.text = textView;
    }
}
