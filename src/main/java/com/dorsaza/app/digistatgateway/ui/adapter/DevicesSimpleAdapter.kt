/*
 * Shows each Device as a row with its name, battery level, time since its last update, a status
 * icon and a striped list of its displayable parameters. onCreateViewHolder inflates one child row
 * per parameter that the view type's driver supports, and onBindViewHolder then fills those rows
 * by position. getItemViewType turns the device name into a view type through DriverInfo.registry,
 * so a holder is only reused for devices with the same view type. Binding relies on the parameter
 * list for the device name matching, in length and order, the list used when the holder was built.
 */
package com.dorsaza.app.digistatgateway.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamsConfiguration
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.util5.StringUtilsKt

class DevicesSimpleAdapter(
    val data: List<Device>,
    val paramsConfig: ParamsConfiguration
) : AutoRefreshAdapter<DevicesSimpleAdapter.DeviceHolder>() {

    private val TAG = DevicesAdapter::class.java.simpleName

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DeviceHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.row_device_param_simple, parent, false)

        val holder = DeviceHolder(view)

        // Builds one child row per supported parameter, minus WAVEFORM and non-displayable ones.
        // This is the same filter onBindViewHolder applies, so row N here is the row that renderUI
        // fills for parameter N.
        paramsConfig.getSupportedParams(
            DriverInfo.registry.driverAt(viewType)
        )
            .filter {
                it != ParamName.WAVEFORM && it.isDisplayable
            }
            .also {
                val inflater = LayoutInflater.from(parent.context)
                it.forEach { param ->
                    inflateUI(inflater, holder, param)
                }
            }

        return holder
    }

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val device = data[position]

        // A negative battery value means there is no reading, so only the name is shown. For
        // battery 80, the name is followed in parentheses by the battery_format string filled with
        // "80", then a percent sign.
        if (device.battery >= 0) {
            holder.type.text = "${device.info.name} (${String.format(holder.type.context.getString(R.string.battery_format), device.battery.toString())}%)"
        } else {
            holder.type.text = device.info.name
        }

        // A lastUpdate of zero or less is treated as never having received a parameter.
        if (device.lastUpdate <= 0){
            holder.date.text = holder.date.context.getString(R.string.no_param_time)
        } else {
            holder.date.text = holder.date.context.getString(R.string.last_param_time) + " " + TimeUtils2.getRelativeTimeWithResolution(device.lastUpdate)
        }

        // UNKNOWN uses the disconnected icon, and PREPARING and SAMPLING use the connected icon,
        // so only three images are in use.
        holder.statusIcon.setImageResource(when (device.status) {
            Device.Status.UNKNOWN -> R.drawable.device_disconnected
            Device.Status.FOUND -> R.drawable.device_found
            Device.Status.DISCONNECTED -> R.drawable.device_disconnected
            Device.Status.CONNECTED -> R.drawable.device_connected
            Device.Status.PREPARING -> R.drawable.device_connected
            Device.Status.SAMPLING -> R.drawable.device_connected
        })

        // currentIndex counts only the parameters that pass the filter. It is the position of the
        // matching child row in holder.params, which must hold at least as many rows as this list
        // has entries.
        var currentIndex = 0
        paramsConfig.getSupportedParams(device.info.name)
            .filter {
                it != ParamName.WAVEFORM && it.isDisplayable
            }
            .forEach {
                renderUI(currentIndex, it, holder, device)
                currentIndex++
            }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes from the device name, so holders built for one set of parameter rows
        // are handed to devices with the same view type.
        val device = data[position]; return DriverInfo.registry.viewTypeOf(device.info.name)
    }

    fun inflateUI(inflater: LayoutInflater, holder: DeviceHolder, param: ParamName) {
        // The row is inflated without a parent and is then attached to paramsList by hand.
        val paramView = inflater.inflate(R.layout.row_param_simple, null)
        val views = SingleParamViews().also {
            it.bkg = paramView.findViewById(R.id.viewParamContainer)
            it.name = paramView.findViewById(R.id.txtParamExpertName)
            it.value = paramView.findViewById(R.id.txtParamExpertValue)
            it.unit = paramView.findViewById(R.id.txtParamExpertUnit)
        }
        // holder.params and the children of paramsList grow together, in the order of inflation,
        // so an index into one matches the other.
        holder.params.add(views)
        holder.paramsList.addView(paramView)
    }

    fun renderUI(index: Int, param: ParamName, holder: DeviceHolder, device: Device) {
        var paramUnit = ""
        // Defaults used when the device holds no data for this parameter: the no_param text and an
        // empty unit.
        var paramValue = holder.type.context.getString(R.string.no_param)
        val paramData = device.params[param]

        // Value & unit
        if (paramData != null) {
            // Float and Double values are passed to formatNumber with 1 as the second argument.
            // Any other value type is shown through valueText.
            paramValue = when (paramData.value) {
                is Float, is Double -> StringUtilsKt.formatNumber(paramData.value as Number, 1)

                else -> paramData.valueText
            }
            paramUnit = paramData.unit.symbol
        }

        //Set UI
        holder.params[index].name.text = param.getLabel(holder.params[index].name.context)
        holder.params[index].value.text = paramValue
        holder.params[index].unit.text = paramUnit

        // Rows are striped by position: indices 0 and 2 get colorWhite, and indices 1 and 3 get
        // colorLightGrey3.
        if (index % 2 == 0) {
            holder.params[index].bkg.setBackgroundColor(
                holder.params[index].bkg.context.getColor(
                    R.color.colorWhite
                )
            )
        } else {
            holder.params[index].bkg.setBackgroundColor(
                holder.params[index].bkg.context.getColor(
                    R.color.colorLightGrey3
                )
            )
        }

    }

    /**
     * View holder
     */
    class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var type: TextView
        internal var date: TextView
        internal var statusIcon: ImageView
        internal var paramsList: ViewGroup
        /**
         * Filled by inflateUI while the holder is created, one entry per parameter row, in display
         * order.
         */
        val params = arrayListOf<SingleParamViews>()

        init {
            type = view.findViewById(R.id.txtWearableType)
            date = view.findViewById(R.id.txtWearableDate)
            statusIcon = view.findViewById(R.id.imgWearableStatus)
            paramsList = view.findViewById(R.id.viewParamsList)
        }
    }

    /**
     * All four views are lateinit and are assigned in inflateUI before the entry is added to a
     * holder. Reading them earlier throws.
     */
    class SingleParamViews {
        lateinit var bkg: View
        lateinit var name: TextView
        lateinit var value: TextView
        lateinit var unit: TextView
    }
}
