/*
 * Shows a list of devices in a RecyclerView, where entries that are SeparatorDevice become header
 * rows and all others become device rows. getItemViewType picks the type from each entry's class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the same
 * devices list, so the three must agree on which position holds which kind of entry. Tapping a
 * device row hands that device to the listener.
 */
package com.dorsaza.app.digistatgateway.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.helper.DeviceUIHelper
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.dorsaza.app.digistatgateway.wearable.config.model.ConfiguredDevice
import com.dorsaza.app.digistatgateway.wearable.core.device.Device

/**
 * Adapter utilizzato per mostrare una lista di dispositivi in una RecyclerView
 */
class WearableAdapter(
    var devices: MutableList<Device>,
    val listener: OnClickListener<Device>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * Restituisce la cella specifica in base alla viewType
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so only SEPARATOR gets the separator layout and any
        // other value falls through to the device row layout.
        if (viewType == SEPARATOR)
            return SeparatorViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.device_wearable_row_separator,
                    parent, false
                )
            )
        return DeviceViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.device_wearable_row, parent, false
            )
        )
    }

    /**
     * Riempie una cella con le informazioni relative al dispositivo
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val device = devices[position]
        if (holder is SeparatorViewHolder) {
            // The cast holds because a SeparatorViewHolder is only created for positions whose
            // entry getItemViewType found to be a SeparatorDevice.
            holder.text.setText((device as SeparatorDevice).title)
        } else if (holder is DeviceViewHolder) {
            // The status line takes the first matching case: configured devices read as linked,
            // then unlinked devices, then battery level, then no battery info; every branch sets
            // the text, so a recycled row keeps no stale value.
            if (device is ConfiguredDevice) {
                holder.info.text = holder.info.context.getString(R.string.device_linked)
            } else if (!device.linked) {
                holder.info.text = holder.info.context.getString(R.string.device_not_linked)
            } else if (!(device.battery < 0)) {
                holder.info.text =
                    String.format(
                        holder.info.context.getString(R.string.battery_format),
                        device.battery.toString()
                    ) + "%"
            } else {
                holder.info.text = holder.info.context.getString(R.string.device_no_battery_info)
            }
            holder.type.text = device.info.model
            holder.data.text = device.serial

            // Aggiornamento icona stato in base allo stato connessione del dispositivo
            when (device.status) {
                Device.Status.DISCONNECTED, Device.Status.UNKNOWN -> {
                    holder.statusIcon.setImageResource(R.drawable.device_disconnected)
                }

                Device.Status.FOUND -> {
                    holder.statusIcon.setImageResource(R.drawable.device_found)
                }

                // Preparing and sampling share the connected icon, so the row does not tell these
                // three states apart.
                Device.Status.CONNECTED, Device.Status.PREPARING, Device.Status.SAMPLING -> {
                    holder.statusIcon.setImageResource(R.drawable.device_connected)
                }
            }

            // Aggiornamento icona limitazione dispositivo
            holder.pairedIcon.visibility =
                if (device.limitedAvailability) View.VISIBLE else View.INVISIBLE

            // Aggiornamento icona in base al bottone associato (Link/Unlink)
            when (device.linked) {
                true -> holder.actionIcon.setImageResource(R.drawable.device_remove)
                false -> holder.actionIcon.setImageResource(R.drawable.device_add)
            }
            holder.typeIcon.setImageResource(
                DeviceUIHelper.drawable(device)
            )
            // The lambda captures the device bound here, and each bind replaces the listener, so a
            // reused row never reports a previous device.
            holder.root.setOnClickListener { listener.onClick(device) }
        }
    }


    /**
     * Restituisce il numero di dispositivi di cui è formata la lista
     */
    override fun getItemCount(): Int {
        return devices.size
    }

    /**
     * Restituisce il tipo di vista per la posizione indicata
     * Sono identificati 2 tipi di viste:
     *  - SEPARATOR
     *  - ITEM
     */
    override fun getItemViewType(position: Int): Int {
        return if (devices[position] is SeparatorDevice) SEPARATOR else ITEM
    }

    companion object {
        /**
         * ITEM and SEPARATOR are the only view types returned by getItemViewType.
         */
        private const val ITEM = 0
        private const val SEPARATOR = 1
    }
}
