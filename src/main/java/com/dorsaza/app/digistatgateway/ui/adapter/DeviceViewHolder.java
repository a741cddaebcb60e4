package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Row holder for a device entry. The constructor looks up eight child views of the row once, so
 * binding code can update them through the fields without calling findViewById again. Each lookup
 * is null-checked and cast to TextView or ImageView. The inflated layout must therefore contain
 * all eight ids with matching view types, or construction fails.
 */
public final class DeviceViewHolder
        extends RecyclerView.ViewHolder {

    /**
     * This container is found by id inside the holder's view; it is not that view itself.
     */
    @NotNull public View root;

    /**
     * Three text views and four icons follow. All are public and non-final, so code can reach them
     * directly or through the getters and setters below.
     */
    @NotNull public TextView info;

    @NotNull public TextView data;

    @NotNull public TextView type;

    @NotNull public ImageView statusIcon;

    @NotNull public ImageView pairedIcon;

    @NotNull public ImageView actionIcon;

    @NotNull public ImageView typeIcon;

    public DeviceViewHolder(@NotNull View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        // The lookup is scoped to the row's view, and a missing id makes
        // checkNotNullExpressionValue throw here.
        View rootView = view.findViewById(R.id.viewWearable);
        Intrinsics.checkNotNullExpressionValue(rootView, "findViewById(...)");
        this.root = rootView;
        View infoView = view.findViewById(R.id.txtWearableInfo);
        Intrinsics.checkNotNullExpressionValue(infoView, "findViewById(...)");
        // The casts assume this id names a TextView and the icon ids name ImageViews; any other
        // view type throws ClassCastException.
        this.info = (TextView) infoView;
        View dataView = view.findViewById(R.id.txtWearableData);
        Intrinsics.checkNotNullExpressionValue(dataView, "findViewById(...)");
        this.data = (TextView) dataView;
        View typeView = view.findViewById(R.id.txtWearableType);
        Intrinsics.checkNotNullExpressionValue(typeView, "findViewById(...)");
        this.type = (TextView) typeView;
        View statusIconView = view.findViewById(R.id.imgWearableStatus);
        Intrinsics.checkNotNullExpressionValue(statusIconView, "findViewById(...)");
        this.statusIcon = (ImageView) statusIconView;
        View pairedIconView = view.findViewById(R.id.imgWearablePair);
        Intrinsics.checkNotNullExpressionValue(pairedIconView, "findViewById(...)");
        this.pairedIcon = (ImageView) pairedIconView;
        View actionIconView = view.findViewById(R.id.imgWearableAction);
        Intrinsics.checkNotNullExpressionValue(actionIconView, "findViewById(...)");
        this.actionIcon = (ImageView) actionIconView;
        View typeIconView = view.findViewById(R.id.imgWearableType);
        Intrinsics.checkNotNullExpressionValue(typeIconView, "findViewById(...)");
        this.typeIcon = (ImageView) typeIconView;
    }

    /**
     * Each getter returns the current field, which a setter may have replaced after construction.
     */
    @NotNull
    public final ImageView getActionIcon() {
        return this.actionIcon;
    }

    @NotNull
    public final TextView getData() {
        return this.data;
    }

    @NotNull
    public final TextView getInfo() {
        return this.info;
    }

    @NotNull
    public final ImageView getPairedIcon() {
        return this.pairedIcon;
    }

    @NotNull
    public final View getRoot() {
        return this.root;
    }

    @NotNull
    public final ImageView getStatusIcon() {
        return this.statusIcon;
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
     * Each setter swaps the held view without touching the layout, and later binding writes to the
     * new view. The Kotlin check rejects null.
     */
    public final void setActionIcon(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.actionIcon = imageView;
    }

    public final void setData(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.data = textView;
    }

    public final void setInfo(@NotNull TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "<set-?>");
        this.info = textView;
    }

    public final void setPairedIcon(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.pairedIcon = imageView;
    }

    /**
     * Replacing root does not change itemView, which RecyclerView keeps using for the row.
     */
    public final void setRoot(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.root = view;
    }

    public final void setStatusIcon(@NotNull ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.statusIcon = imageView;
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
