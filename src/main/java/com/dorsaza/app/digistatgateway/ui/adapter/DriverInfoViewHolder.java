package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Uses three of the ids that DeviceViewHolder looks up: viewWearable, txtWearableType and
 * imgWearableType. A layout holding just those views is enough.
 */
public final class DriverInfoViewHolder
        extends RecyclerView.ViewHolder {

    @NotNull private View root;

    @NotNull private TextView type;

    @NotNull private ImageView typeIcon;

    public DriverInfoViewHolder(@NotNull View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        View findViewById = view.findViewById(R.id.viewWearable);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.root = findViewById;
        View findViewById2 = view.findViewById(R.id.txtWearableType);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.type = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.imgWearableType);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.typeIcon = (ImageView) findViewById3;
    }

    @NotNull
    public final View getRoot$app_release() {
        return this.root;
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
     * The setters only swap the stored reference. The view tree stays as inflated.
     */
    public final void setRoot$app_release(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.root = view;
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
