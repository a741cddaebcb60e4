/*
 * Groups a card tile with its image and text views and switches the tile between an active
 * dark-blue state that runs a callback on each click and a grey state that ignores clicks.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dorsaza.app.digistatgateway.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class TileContainer {

    @NotNull
    private final CardView tile;
    @NotNull
    private final ImageView img;
    @NotNull
    private final TextView txt;

    public TileContainer(@NotNull CardView tile, @NotNull ImageView img, @NotNull TextView txt) {
        this.tile = tile;
        this.img = img;
        this.txt = txt;
    }

    @NotNull
    public final CardView getTile() {
        return tile;
    }

    @NotNull
    public final ImageView getImg() {
        return img;
    }

    @NotNull
    public final TextView getTxt() {
        return txt;
    }

    /**
     * Each call installs a new listener, replacing the one set by an earlier enable or disable.
     */
    public final void enable(@NotNull Function0<Unit> callback) {

        tile.setBackgroundResource(R.color.colorBlueDark);
        tile.setOnClickListener(view -> callback.invoke());
    }

    /**
     * Installs an empty listener instead of removing it, so the tile stays clickable but a click
     * does nothing.
     */
    public final void disable() {

        tile.setBackgroundResource(R.color.colorFabGrey);
        tile.setOnClickListener(view -> { });
    }
}
