/*
 * Shows a list of devices as cards: each card gets the device name with battery level, a status
 * icon, a type icon and one row per parameter. The view type is chosen from the driver name, and
 * onCreateViewHolder uses it to inflate an ECG row or an expert row for each supported parameter
 * of that driver. onBindViewHolder then fills those rows by position. So holder.params and the
 * expert list built while binding must list parameters in the same order.
 */
package com.dorsaza.app.digistatgateway.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.helper.DeviceUIHelper
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamsConfiguration
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.checkme.CheckmeDevice
import com.brirotro.sdk.device8.Activatable
import com.brirotro.sdk.util5.StringUtilsKt
import com.brirotro.sdk.util5.TimeUtils2

class DevicesAdapter(data: List<Device>, val paramsConfig: ParamsConfiguration) : AutoRefreshAdapter<DevicesAdapter.DeviceHolder>() {

    private val TAG: String = this.javaClass.simpleName

    var listener: IDevicesAdapterListener? = null
    /**
     * Rows are read by position from this list, so getItemCount and every binding reflect its
     * current contents.
     */
    val data = data

    /**
     * Holds the views of one parameter row, and each field is lateinit. ECG rows set only btn,
     * while expert rows set every field except btn. Reading a field that a row never set throws
     * UninitializedPropertyAccessException.
     */
    class SingleParamViews {
        lateinit var bkg: View
        lateinit var btn: CardView
        lateinit var name: TextView
        lateinit var value: TextView
        lateinit var unit: TextView
        lateinit var extra: TextView
    }

    class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var root: View = view.findViewById(R.id.viewWearable)
        internal var type: TextView = view.findViewById(R.id.txtWearableType)
        internal var statusIcon: ImageView = view.findViewById(R.id.imgWearableStatus)
        internal var typeIcon: ImageView = view.findViewById(R.id.imgWearableType)
        internal var paramsList: ViewGroup = view.findViewById(R.id.viewParamsList)
        /**
         * Filled once in onCreateViewHolder in the order of getSupportedParams, then addressed by
         * index in renderUI.
         */
        val params: ArrayList<SingleParamViews> = ArrayList()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        val device = data[position]

        // Because view types are per driver, a recycled holder only ever serves devices of the
        // same driver, and so it already has that driver's parameter rows.
        return DriverInfo.registry.viewTypeOf(device.info.name)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DeviceHolder {
        val inflate = LayoutInflater.from(group.context).inflate(R.layout.row_device_param_expert, group, false)
        val holder = DeviceHolder(inflate)

        // Maps the view type back to the driver name, which is the reverse of getItemViewType.
        val name = DriverInfo.registry.driverAt(viewType)

        // Supported params that are neither WAVEFORM nor expert are skipped inside inflateUI, so
        // they get no row.
        for (p in this.paramsConfig.getSupportedParams(name)) {
            val inflater = LayoutInflater.from(group.context)
            inflateUI(inflater, holder, p)
        }

        return holder
    }

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val item = data.get(position)

        // Device type

        if (item.battery >= 0) {
            // A negative battery level means it is not shown. With battery -1 the label is just
            // the device name.
            holder.type.text = item.info.name + " (" + String.format(holder.type.context.getString(R.string.battery_format), item.battery.toString()) + "%)"
        } else {
            holder.type.text = item.info.name
        }

        // Device status

        val id = when (item.status) {
            // PREPARING and SAMPLING reuse the connected icon, and UNKNOWN reuses the disconnected
            // icon.
            Device.Status.FOUND -> {
                R.drawable.device_found
            }
            Device.Status.CONNECTED -> {
                R.drawable.device_connected
            }
            Device.Status.PREPARING -> {
                R.drawable.device_connected
            }
            Device.Status.SAMPLING -> {
                R.drawable.device_connected
            }
            Device.Status.DISCONNECTED -> {
                R.drawable.device_disconnected
            }
            Device.Status.UNKNOWN -> {
                R.drawable.device_disconnected
            }
        }
        holder.statusIcon.setImageResource(id)

        // Device icon

        val drawable = DeviceUIHelper.drawable(item)
        holder.typeIcon.setImageResource(drawable)

        // Render supported expert params

        val expert = this.paramsConfig.getSupportedParams(item.info.name).filter { n -> n.isExpert }
        // The index is counted over the expert list in order and picks the matching entry in
        // holder.params. It still advances when renderUI throws, so later rows keep their
        // positions.
        var index = 0
        for (n in expert) {
            try {
                renderUI(index, n, holder, item)
            } catch (e: Exception) {
                // A failure in one row is logged and the remaining rows are still rendered.
                Logs.error(TAG, e, "renderUI:: err")
            }
            index += 1
        }
    }

    // UI

    fun inflateUI(inflater:LayoutInflater, holder: DeviceHolder, param: ParamName) {
        // ECG param
        if (param == ParamName.WAVEFORM) {
            val v = inflater.inflate(R.layout.row_param_ecg, null)
            // Only the card is stored for the ECG row, because renderUI uses nothing else from it.
            val p = SingleParamViews()
            p.btn = v.findViewById(R.id.cardECG)

            holder.params.add(p)
            holder.paramsList.addView(v)
            return
        }
        // Normal params
        if (!param.isExpert) return
        val v = inflater.inflate(R.layout.row_param_expert, null)
        val p = SingleParamViews()

        p.bkg = v.findViewById(R.id.viewParamContainer)
        p.name = v.findViewById(R.id.txtParamExpertName)
        p.value = v.findViewById(R.id.txtParamExpertValue)
        p.unit = v.findViewById(R.id.txtParamExpertUnit)
        p.extra = v.findViewById(R.id.txtParamExpertExtra)

        holder.params.add(p)
        holder.paramsList.addView(v)
    }

    fun renderUI(index: Int, param: ParamName, holder: DeviceHolder, device: Device) {
        // These defaults are what an expert row shows when the device has no value for the
        // parameter: the no_param text, an empty unit and an empty timestamp.
        var value = holder.type.context.getString(R.string.no_param)
        var unit = ""
        var timestamp: String = ""

        val p = device.params.get(param)
        if (p != null) {

            // ECG view
            if (param.key == ParamName.WAVEFORM.key) {
                // The ECG row returns here without touching any text views.
                val v = holder.params[index].btn

                // Check if ECG view is available
                if (device is Activatable) {
                    // For an Activatable device, an active device gets a dark blue card that calls
                    // onViewECG. An inactive one gets a grey card with no click handler.
                    if (device.isActive) {
                        v.setOnClickListener({ view -> listener?.onViewECG(device) })
                        v.setBackgroundColor(v.context.getColor(R.color.colorBlueDark))
                    } else {
                        v.setOnClickListener(null)
                        v.setBackgroundColor(v.context.getColor(R.color.colorLightGrey))
                    }
                } else if (device is CheckmeDevice) {
                    // A CheckmeDevice gets a click handler that does nothing, and its background
                    // color is left as it was.
                    v.setOnClickListener({ })
                } else { // fallback
                    v.setOnClickListener({ view -> listener?.onViewECG(device) })
                    v.setBackgroundColor(v.context.getColor(R.color.colorBlueDark))
                }

                return
            }

            // Float and Double values go through formatNumber. Any other type uses valueText as is.
            value = when (p.value) {
                is Float -> StringUtilsKt.formatNumber(p.value as Number, 1)
                is Double -> StringUtilsKt.formatNumber(p.value as Number, 1)
                else -> p.valueText}

            // set param's unit
            unit = p.unit.symbol

            // set timestamp
            timestamp = TimeUtils2.formatDateTime(p.timestamp)
        }

        // Param views

        if (param == ParamName.WAVEFORM) {
            // This is reached only when the device has no WAVEFORM value, so the card is greyed
            // out.
            holder.params[index].btn.setBackgroundColor(holder.params[index].btn.context.getColor(R.color.colorLightGrey))
            return
        }

        // Rows for non-expert params are left as they are.
        if (!param.isExpert) return

        // Param's name
        holder.params[index].name.text = param.displayName(holder.params[index].name.context)

        // Param's value
        holder.params[index].value.text = value

        // Param's unit
        holder.params[index].unit.text = unit

        // Extra (TimeStamp)
        holder.params[index].extra.text = timestamp

        // Rows alternate in color by position. Index 0 and 2 are white, and index 1 and 3 use
        // colorLightGrey3.
        if (index % 2 == 0) {
            holder.params[index].bkg.setBackgroundColor(holder.params[index].bkg.context.getColor(R.color.colorWhite))
        } else {
            holder.params[index].bkg.setBackgroundColor(holder.params[index].bkg.context.getColor(R.color.colorLightGrey3))
        }
    }

}
