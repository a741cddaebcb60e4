/*
 * Shows the gateway's wearable devices in a vertical list, ordered by ascending severity, and
 * keeps that list current from device-manager events. onCreate copies the device manager's devices
 * into the inherited devices list, builds a DevicesAdapter over it and registers the fragment as a
 * listener; onCreateView then binds the list only if that adapter exists. Connect and disconnect
 * events rebuild and re-sort the list, measurements redraw just the matching rows, and status
 * updates redraw every row, all posted to the UI thread. The adapter is started on resume and
 * cancelled on pause, and the listener is removed in onDestroy.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.adapter.DevicesAdapter
import com.dorsaza.app.digistatgateway.ui.adapter.IDevicesAdapterListener
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.log.Logs

class ParametersExpertFragment: BaseParametersFragment() {

    companion object {
        private var TAG = ParametersExpertFragment::class.java.simpleName
    }

    lateinit var deviceAdapter: DevicesAdapter

    /**
     * Rebuilds the list from the device manager's current devices on the UI thread; when the
     * fragment has no activity the post is skipped, and each layer catches and logs its own
     * exceptions so they do not reach the caller of the event.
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
                                // sortBy is stable and ascending, so severities 3, 1, 2 become 1,
                                // 2, 3, and devices with equal severity keep the device manager's
                                // order.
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
        devicesView.adapter = deviceAdapter
        // With the animator cleared, the per-row notifyItemChanged calls from onDeviceMeasure
        // rebind rows in place without a change animation.
        devicesView.itemAnimator = null
        deviceAdapter.notifyDataSetChanged()
    }

    /**
     * Runs before onCreateView; if the manager is missing, deviceAdapter stays uninitialized, and
     * onCreateView, onPause and onResume check for that before touching it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appManager = manager
        if (appManager != null) {

            val wearableManager = appManager.wearableManager

            devices.addAll(wearableManager.deviceManager.devices)
            //sort the devices by severity
            if(devices.size>1){
                devices.sortBy { it.info.severity }
            }
            deviceAdapter = DevicesAdapter(devices, wearableManager.paramsConfiguration)
            deviceAdapter.listener = deviceListListener
            // Paired with the removal in onDestroy, so events arrive for the fragment's whole
            // created lifetime, even while its view is destroyed.
            wearableManager.addListener(this)


        } else {
// todo handle exception
            gatewayActivity.handleMissingManager()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.run { inflate(R.layout.fragment_parameters_expert, container, false) }
        // Locks the hosting activity to portrait each time this view is created.
        gatewayActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        initBackFab(rootView)
        if (::deviceAdapter.isInitialized) initDevicesArea(rootView)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            wearable.removeListener(this)
        } catch (e: Exception) {
            Logs.warn(TAG, "onDestroy::err ${e.message}")
        }
    }

    /**
     * Property initializers run at construction, before onCreate, so the adapter receives a
     * non-null listener; when the adapter reports onViewECG, the live ECG screen opens for that
     * device.
     */
    private val deviceListListener: IDevicesAdapterListener = object: IDevicesAdapterListener {
        override fun onViewECG(device:Device) {
            gatewayActivity.showLiveEcg(device)
        }
    }

    override fun onDeviceConnected(device: Device) {
        refresh()
    }

    /**
     * Connecting, connection-error, measure error, start and stop, offline-data and pairing events
     * leave the list unchanged.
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
                    // Uses Device equality and notifies every matching index, so a device at
                    // position 2 redraws only row 2; a device not in the adapter's data causes no
                    // update.
                    for ((idx, d) in deviceAdapter.data.withIndex()) {
                        if (d == device)
                            deviceAdapter.notifyItemChanged(idx)
                    }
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

    /**
     * A status change may affect any row, so the whole list is redrawn, without re-sorting.
     */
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
        // Guarded because onCreate skips creating the adapter when the manager is missing.
        if (::deviceAdapter.isInitialized) deviceAdapter.cancel()
    }

    override fun onResume() {
        super.onResume()
        if (::deviceAdapter.isInitialized) deviceAdapter.start()
    }
}
