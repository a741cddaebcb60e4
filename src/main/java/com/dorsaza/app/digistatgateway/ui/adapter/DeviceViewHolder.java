package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the eight views of one device row. The inflated layout must contain every id looked up
 * here.
 */
public final class DeviceViewHolder
        extends RecyclerView.ViewHolder {

    @NotNull public View root;

    @NotNull public TextView info;

    @NotNull public TextView data;

    @NotNull public TextView type;

    @NotNull public ImageView statusIcon;

    @NotNull public ImageView pairedIcon;

    @NotNull public ImageView actionIcon;

    @NotNull public ImageView typeIcon;

    /**
     * Each id must name a view of the cast type: TextView for the txtWearable ids and ImageView
     * for the imgWearable ids. Otherwise the cast throws ClassCastException.
     */
    public DeviceViewHolder(@NotNull View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        // root is the viewWearable view found inside the row, which need not be itemView itself.
        View findViewById = view.findViewById(R.id.viewWearable);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.root = findViewById;
        View findViewById2 = view.findViewById(R.id.txtWearableInfo);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.info = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.txtWearableData);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.data = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.txtWearableType);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        this.type = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.imgWearableStatus);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        this.statusIcon = (ImageView) findViewById5;
        View findViewById6 = view.findViewById(R.id.imgWearablePair);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        this.pairedIcon = (ImageView) findViewById6;
        View findViewById7 = view.findViewById(R.id.imgWearableAction);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
        this.actionIcon = (ImageView) findViewById7;
        View findViewById8 = view.findViewById(R.id.imgWearableType);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(...)");
        this.typeIcon = (ImageView) findViewById8;
    }

    /**
     * The getters return the views found at construction unless a setter has replaced them.
     */
    @NotNull
    public final ImageView getActionIcon$app_release() {
        return this.actionIcon;
    }

    @NotNull
    public final TextView getData$app_release() {
        return this.data;
    }

    @NotNull
    public final TextView getInfo$app_release() {
        return this.info;
    }

    @NotNull
    public final ImageView getPairedIcon$app_release() {
        return this.pairedIcon;
    }

    @NotNull
    public final View getRoot$app_release() {
        return this.root;
    }

    @NotNull
    public final ImageView getStatusIcon$app_release() {
        return this.statusIcon;
    }

    @NotNull
    public final TextView getType$app_release() {
        return this.type;
    }

    @NotNull
    public final ImageView getTypeIcon$app_release() {
        return this.typeIcon;
    }

    /**
     * These setters only change which view the holder writes to. The view tree and itemView stay
     * as inflated.
     */
    public final void setActionIcon$app_release(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.actionIcon = imageView;
    }

    public final void setData$app_release(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.data = textView;
    }

    public final void setInfo$app_release(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.info = textView;
    }

    public final void setPairedIcon$app_release(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.pairedIcon = imageView;
    }

    public final void setRoot$app_release(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.root = view;
    }

    public final void setStatusIcon$app_release(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.statusIcon = imageView;
    }

    public final void setType$app_release(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.type = textView;
    }

    public final void setTypeIcon$app_release(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.typeIcon = imageView;
    }
}
