/*
 * Shows a list of DriverInfo values as clickable cards in a RecyclerView. onCreateViewHolder
 * inflates each card and wraps it in a DriverInfoViewHolder. onBindViewHolder then fills that card
 * from the list entry at the given position, setting an icon chosen per driver, the driver's
 * device name, and a click handler that passes that DriverInfo to the supplied listener.
 */
package com.dorsaza.app.digistatgateway.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SingleScanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the caller passed it, so getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    @NotNull
    private List<DriverInfo> drivers;
    @NotNull
    private final OnClickListener<DriverInfo> listener;

    public SingleScanAdapter(@NotNull List<DriverInfo> drivers, @NotNull OnClickListener<DriverInfo> listener) {
        super();
        this.drivers = drivers;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.drivers.size();
    }

    @NotNull
    public final OnClickListener<DriverInfo> getListener() {
        return this.listener;
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        DriverInfo info = this.drivers.get(position);
        // The cast holds because onCreateViewHolder only ever creates DriverInfoViewHolder
        // instances.
        DriverInfoViewHolder driverHolder = (DriverInfoViewHolder)holder;
        ImageView imageView = driverHolder.getTypeIcon();
        int resId;
        // BP3 and BG5S share the bg5s icon, and any constant not listed falls to connectingnotif.
        // The default sitting mid-switch does not change which case matches.
        switch (info) {
            case BP550BT:
                resId = R.drawable.ihealth_bp550bt;
                break;
            case BP3:
            case BG5S:
                resId = R.drawable.bg5s;
                break;
            default:
                resId = R.drawable.connectingnotif;
                break;
            case PO3:
                resId = R.drawable.ihealth_po3;
                break;
            case BP5:
                resId = R.drawable.ihealth_bp5;
                break;
            case BP5S:
                resId = R.drawable.ihealth_bp5s;
        }

        imageView.setImageResource(resId);
        driverHolder.getType().setText(info.getDeviceName());
        // The lambda captures the DriverInfo bound at this position, and rebinding the holder
        // replaces it.
        driverHolder.getRoot().setOnClickListener(view -> listener.onClick(info));
    }

    @Override
    @NotNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wearable_card_layout, parent, false);
        return new DriverInfoViewHolder(view);
    }

}
