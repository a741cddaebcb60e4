/*
 * Row holder for a driver entry that keeps only the container, the type label and the type icon.
 * It looks them up by the same ids that DeviceViewHolder uses, so both can bind to layouts that
 * share those ids. Each lookup is null-checked and cast, so a layout missing any of the three
 * fails at construction.
 */
package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DriverInfoViewHolder
        extends RecyclerView.ViewHolder {

    /**
     * Unlike DeviceViewHolder, the fields here are private, so other code must go through the
     * getters and setters.
     */
    @NotNull private View root;

    @NotNull private TextView type;

    @NotNull private ImageView typeIcon;

    public DriverInfoViewHolder(@NotNull View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        View rootView = view.findViewById(R.id.viewWearable);
        Intrinsics.checkNotNullExpressionValue(rootView, "findViewById(...)");
        this.root = rootView;
        View typeView = view.findViewById(R.id.txtWearableType);
        Intrinsics.checkNotNullExpressionValue(typeView, "findViewById(...)");
        this.type = (TextView) typeView;
        View typeIconView = view.findViewById(R.id.imgWearableType);
        Intrinsics.checkNotNullExpressionValue(typeIconView, "findViewById(...)");
        this.typeIcon = (ImageView) typeIconView;
    }

    @NotNull
    public final View getRoot() {
        return this.root;
    }

    @NotNull
    public final TextView getType() {
        return this.type;
    }

    @NotNull
    public final ImageView getTypeIcon() {
        return this.typeIcon;
    }

    /**
     * Each setter replaces only the held reference; the row's itemView stays as given to the
     * constructor.
     */
    public final void setRoot(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.root = view;
    }

    public final void setType(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.type = textView;
    }

    public final void setTypeIcon(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.typeIcon = imageView;
    }
}
