/*
 * Drives the weight-scale measurement screen by reacting to wearable device events for one device
 * name, `deviceType`, which `onCreate` reads from the manager's config. `onCreateView` builds the
 * shared sporadic layout and wires the start card. It then checks that the device is configured,
 * and either starts a scan or connects to or starts each device already known for that name. The
 * `events` object carries the process forward: a linked device that is found gets connected, and a
 * connected device gets started. A connection error, a disconnect or a scan that ends without a
 * match leads to a new scan. Callbacks post their UI work through `SchedulerHolder.execute`, and
 * they share the `found` flag and the base-class `measureTerminated` and `isTerminated` flags.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.helper.TutorialStep
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.messages.WeightNotificationMessage
import com.brirotro.sdk.core3.SchedulerHolder

class WeightScaleFragment : SporadicFragment() {

    companion object {
        private var TAG = WeightScaleFragment::class.java.simpleName
    }
    /**
     * Every callback first compares `device.info.deviceName` with `deviceType`, so events from any
     * other wearable are ignored.
     */
    override val events = object : WearableEvents() {
        // Set when a matching linked device is found and a connect is requested. It is cleared on
        // a connection error or a disconnect, and `onDiscoveryStop` reads it to decide whether to
        // scan again.
        var found = false
        override fun onDeviceFound(driver: Driver, device: Device) {
            // Connects only while the fragment is visible and not terminated, and only to a device
            // that is already linked.
            if (device.info.deviceName==deviceType && device.linked && isVisible && !isTerminated){
                found = true
                Logs.debug(TAG,"WEIGHT:: onDeviceFound:: connecting..")
                device.connect()
            }
        }

        override fun onDeviceConnected(device: Device) {
            if (device.info.deviceName==deviceType ){
                // Starting is posted to the scheduler and wrapped in try/catch, so a failure is
                // logged instead of being thrown back into the event source.
                SchedulerHolder.execute {
                    try{
                        Logs.debug(TAG,"WEIGHT: onDeviceConnected:: connected")
                        viewTutorial(TutorialStep.PREPARING)
                        device.start()
                    }catch (e: Exception){
                        Logs.error(TAG,e,"WEIGHT:: onDeviceConnected")
                    }
                }
            }
        }

        override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {
            // This guard uses `measureTerminated`, so once a measure has arrived a connection
            // error no longer restarts scanning. `onDeviceDisconnected` checks `isTerminated`
            // instead.
            if (device.info.deviceName==deviceType && !measureTerminated ){
                found = false
                SchedulerHolder.execute {
                    try {
                        // Shows the progress indicator and hides the start card while the rescan
                        // runs.
                        progress.visibility = View.VISIBLE
                        start.visibility = View.GONE
                        wearable.discovery.startScan(deviceType)
                    }catch (e: Exception){
                        Logs.error(TAG,e,"WEIGHT:: onDeviceConnectionError")
                    }
                }
            }
        }

        override fun onDeviceDisconnected(device: Device) {
            if (device.info.deviceName==deviceType && !isTerminated ){
                found = false
                SchedulerHolder.execute {
                    try {
                        progress.visibility = View.VISIBLE
                        start.visibility = View.GONE
                        wearable.discovery.startScan(deviceType)
                        // Also returns the tutorial to the WAITING step, unlike the
                        // connection-error path.
                        viewTutorial(TutorialStep.WAITING)
                    }catch (e: Exception){
                        Logs.error(TAG,e,"WEIGHT:: onDeviceDisconnected")
                    }
                }
            }
        }
        override fun onDeviceMeasure(device: Device) {
            if (device.info.deviceName==deviceType ){
                // Marks that a measure has arrived. `onDeviceConnectionError` reads this flag.
                measureTerminated = true
            }
        }
        override fun onDeviceMeasureError(device: Device, errorCode: Int, msg: String) {
            if (device.info.deviceName==deviceType ){
                measureError()
            }
        }
        override fun onDeviceMeasureStopped(device: Device){
            if (device.info.deviceName==deviceType ){
                // Removes weight notification messages from the bus by type id before the measure
                // is finished through `measureTerminated()`.
                MessageBus.removeById(WeightNotificationMessage.typeId)
                measureTerminated()
            }
        }

        override fun onDeviceStatusUpdate(device: Device) {
            // A negative battery value is skipped. For example, a battery of 80 gives
            // `battery_format` filled with "80", followed by "%". The text is built before
            // posting, and only the view update runs on the scheduler.
            if (device.info.deviceName == deviceType && device.battery >= 0){
                val txt = getString(R.string.battery_format,"${device.battery}")+"%"
                SchedulerHolder.execute {
                    try {
                        battery.text = txt
                        battery.visibility = View.VISIBLE
                    }catch (e:Exception){
                        Logs.error(TAG,e,"WEIGHT:: onDeviceStatusUpdate")
                    }
                }
            }
        }

        override fun onDiscoveryStop(scanner: IScanner) {
            super.onDiscoveryStop(scanner)
            // A scan that ends with no match for a known device type is restarted through
            // SchedulerHolder.executeAfter(2000L), so scanning repeats while found stays false.
            if (!found && scanner.isDeviceKnown(deviceType)){
                Logs.debug(TAG,"WEIGHT:: onDiscoveryStop:: found $found")
                SchedulerHolder.executeAfter(2000L) {
                    wearable.discovery.startScan(deviceType)
                }
            }
        }

    }

    /**
     * If `manager` is null, `deviceType` is left unchanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager?.let {
            deviceType = it.wearableManager.config.findWeightScaleDeviceName()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the generic sporadic layout. The title and image below are what make it the
        // weight-scale screen.
        val view = inflater.inflate(R.layout.fragment_sporadic, container, false)!!
        val msg = getString(R.string.ask_confirm_stop_measure)
        initBackFabWithConfirmation(view, msg)
        view.findViewById<TextView>(R.id.sporadic_title)?.let {
            it.text = getString(R.string.tile_weight_scale)
        }
        view.findViewById<ImageView>(R.id.img_Title)?.let {
            it.setImageResource(R.drawable.img_tile_weight_scale)
        }
        // These base-class view fields are used by the event callbacks, so they must be assigned
        // here before any callback updates them.
        progress = view.findViewById(R.id.progress)
        start = view.findViewById(R.id.cardStartStop)
        battery = view.findViewById(R.id.txtBatteryLevel)
        textTutorial = view.findViewById(R.id.txtTutorialSporadic)
        imageTutorial = view.findViewById(R.id.imgTutorialSporadic)
        val tStep = TutorialStep.WAITING
        viewTutorial(tStep)
        // FOUND or DISCONNECTED connects if the device is linked, CONNECTED starts it, and any
        // other status does nothing. The tutorial moves to MEASURING whenever a device exists,
        // even when no call was made.
        start.setOnClickListener {
            start.visibility = View.GONE
            progress.visibility = View.VISIBLE
            val device = wearable.deviceManager.getDevice(deviceType)
            if (device != null) {
                when (device.status) {
                    Device.Status.FOUND, Device.Status.DISCONNECTED -> {
                        if (device.linked) device.connect()
                    }
                    Device.Status.CONNECTED -> {
                        device.start()
                    }
                    else -> Unit
                }
                viewTutorial(TutorialStep.MEASURING)
            } else {
                // no known device yet: look for it again
                wearable.discovery.startScan(deviceType)
            }
        } //start.setOnClickListener

        try {
            // If the device name is not configured, a message is shown, loading is hidden and the
            // view is returned without scanning.
            if (!wearable.config.hasDeviceNamed(deviceType)){
                try {
                    gatewayActivity.showMessage(getString(R.string.device_not_configured))
                    gatewayActivity.hideLoading()
                }catch (e: Exception){
                    Logs.error(TAG,e,"onStart")
                }
                return view
            }
            // With no devices for the target, the fragment shows the waiting tutorial and scans.
            // Otherwise each device is handled as in the click listener, except that every status
            // other than FOUND or DISCONNECTED starts the device.
            val devices = wearable.deviceManager.getDevicesByTarget(deviceType)
            if (devices.isEmpty() ){
                viewTutorial(tStep)
                wearable.discovery.startScan(deviceType)
            }else{
                for (device in devices){
                    when (device?.status) {
                        Device.Status.FOUND, Device.Status.DISCONNECTED -> {
                            if (device.linked) device.connect()
                        }
                        else -> {
                            device.start()
                            // Battery is shown here only when it is above 0, while
                            // `onDeviceStatusUpdate` also shows 0.
                            if (device.battery > 0){
                                val txt = getString(R.string.battery_format,"${device.battery}")+"%"
                                battery.text = txt
                                battery.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }catch (e: Exception){
            // Any failure during setup is logged as a warning and loading is hidden. The view is
            // still returned.
            Logs.warn(TAG,"onStart::err ${e.message}")
            gatewayActivity.hideLoading()
        }
        return view
    }

}
