/*
 * Shows the gateway's wearable devices in a vertical list through a DevicesSimpleAdapter, ordered
 * by ascending severity, and redraws it on device-manager events. onCreate fills the inherited
 * devices list from the device manager, sorts it, builds the adapter and registers the fragment as
 * a listener; onCreateView always builds the list view, attaching the adapter only when it exists.
 * Connect and disconnect rebuild and re-sort the list on the UI thread, while measurements and
 * status updates redraw every row. The adapter is started on resume and cancelled on pause, and
 * the listener is removed in onDestroy through onWearable.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.adapter.DevicesSimpleAdapter
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.Logs

class ParametersFragment: BaseParametersFragment() {
    companion object {
        private var TAG = ParametersFragment::class.java.simpleName
    }

    lateinit var deviceAdapter: DevicesSimpleAdapter

    /**
     * Rebuilds devices in place from the device manager and notifies the adapter; nothing runs
     * when the fragment has no activity, and exceptions at each layer are logged instead of
     * propagated.
     */
    private fun refresh() {
        try {
            onWearable { wearableManager ->
                try {
                    activity?.runOnUiThread {
                        try {
                            devices.clear()
                            devices.addAll(wearableManager.deviceManager.devices)
                            //sort the devices by severity
                            if(devices.size>1){
                                // Ascending and stable: severities 2, 2, 0 end as 0, 2, 2, with
                                // the two equal-severity devices kept in their original order.
                                devices.sortBy { it.info.severity }
                            }
                            deviceAdapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                        }
                    }
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.warn(TAG, "refresh::err ${e.message}")
        }
    }

    override fun initDevicesArea(rootView: View) {
        devicesView = rootView.findViewById(R.id.devicesList)
        layoutManager = LinearLayoutManager(gatewayActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        devicesView.layoutManager = layoutManager
        devicesView.itemAnimator = DefaultItemAnimator()
        devicesView.setHasFixedSize(false)

        // The check lets the view be built even when onCreate found no manager; the list then has
        // no adapter and shows nothing.
        if (::deviceAdapter.isInitialized) {
            devicesView.adapter = deviceAdapter
            deviceAdapter.notifyDataSetChanged()
        }
    }

    /**
     * If the manager is missing, deviceAdapter is never assigned, which is why the view setup and
     * lifecycle methods test isInitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appManager = manager
        if (appManager != null) {

            devices.addAll(appManager.wearableManager.deviceManager.devices)
            //sort the devices by severity
            if(devices.size>1){
                devices.sortBy { it.info.severity }
            }
            deviceAdapter = DevicesSimpleAdapter(devices, appManager.wearableManager.paramsConfiguration)
            // Paired with the removal in onDestroy, so events arrive for the fragment's whole
            // created lifetime, even after its view is destroyed.
            appManager.wearableManager.addListener(this)

        } else {
// todo handle exception
            gatewayActivity.handleMissingManager()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.run { inflate(R.layout.fragment_parameters, container, false) }
        initBackFab(rootView)
        initDevicesArea(rootView)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered through the onWearable callback and outside any try block, so an exception
        // thrown here is not caught by this method.
        onWearable { wearableManager ->
            wearableManager.removeListener(this)
        }
    }

    override fun onDeviceConnected(device: Device) {
        refresh()
    }

    /**
     * Events other than connect, disconnect, measurement and status update leave the list
     * unchanged.
     */
    override fun onDeviceConnecting(device: Device) {
    }

    override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {
    }

    override fun onDeviceDisconnected(device: Device) {
        refresh()
    }

    override fun onDeviceMeasure(device: Device) {
        try {
            activity?.runOnUiThread {
                try {
                    // A measurement from any single device redraws every row, without re-sorting.
                    deviceAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
        }
    }

    override fun onDeviceMeasureError(device: Device, errorCode: Int, msg: String) {
    }

    override fun onDeviceMeasureStarted(device: Device) {
    }

    override fun onDeviceMeasureStopped(device: Device) {
    }

    override fun onDeviceOfflineDataReceived(device: Device, offlineData: Collection<Parameter>) {
    }

    override fun onDevicePairingStatus(device: Device) {
    }

    override fun onDeviceStatusUpdate(device: Device) {
        try {
            activity?.runOnUiThread {
                try {
                    deviceAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                }
            }
        } catch (e: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
        }
    }

    override fun onPause() {
        super.onPause()
        // Guarded because the adapter does not exist when onCreate found no manager.
        if (::deviceAdapter.isInitialized) deviceAdapter.cancel()
    }

    override fun onResume() {
        super.onResume()
        if (::deviceAdapter.isInitialized) deviceAdapter.start()
    }
}
