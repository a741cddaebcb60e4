/*
 * Runs the thermometer measurement screen for the single temperature device whose name onCreate
 * stores in deviceType. onCreateView builds the view, leaves if that name is not configured, and
 * otherwise scans or connects the matching devices already known. The events object then drives
 * the screen: it connects linked devices when they are found, rescans after connection errors or
 * disconnects, and shows the battery level and the start button on status updates. The found flag
 * is shared by onDeviceFound, the error and disconnect handlers and onDiscoveryStop, which
 * schedules a new scan 2 seconds later if nothing was found. The start button acts on the device
 * status, starting a measure, connecting, or scanning when no device is known.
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
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.messages.TemperatureNotificationMessage
import com.brirotro.sdk.core3.SchedulerHolder

/**
 * The view fields progress, start, battery, textTutorial and imageTutorial are assigned in
 * onCreateView, and the event handlers read them later.
 */
class TemperatureFragment : SporadicFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When manager is null, this step does not set deviceType.
        manager?.let {
            deviceType = it.wearableManager.config.findTempDeviceName()
        }
    }

    /**
     * found is set only when onDeviceFound connects a device, and it is cleared on connection
     * errors and disconnects; onDiscoveryStop reads it to decide whether to scan again.
     */
    override val events: WearableEvents = object : WearableEvents() {
        var found = false

        /**
         * Called by manager when a device of the connected devices list becomes "connected".
         * @param device the device
         */
        override fun onDeviceConnected(device: Device) {
            if(device.info.deviceName == deviceType) {
                // The category is stored on the device itself, the same way onCreateView tags
                // devices it already knows.
                device.measureCategory = DriverInfo.MeasureCategory.TEMP
                // The UI work runs inside the scheduler block, and any exception is logged there,
                // so it never reaches the manager callback.
                SchedulerHolder.execute {
                    try {
                        Logs.debug(TAG, "TEMPERATURE: onDeviceConnected:: connected")
                        viewTutorial(TutorialStep.PREPARING,  DriverInfo.MeasureCategory.TEMP)
                    } catch (e: Exception) {
                        Logs.error(TAG, e, "TEMPERATURE:: onDeviceConnected")
                    }
                }
            }
        }

        /**
         * Called by manager when the device cannot connect.
         * @param device the device
         * @param errorCode the error code
         * @param msg the error message
         */
        override fun onDeviceConnectionError(device: Device, errorCode: Int, msg: String) {
            // measureTerminated becomes true in onDeviceMeasure, so once a measure has begun,
            // connection errors no longer trigger a rescan.
            if (device.info.deviceName != deviceType || measureTerminated) {// si è terminato un misuraggio ignora l'evento disconnessione
                return
            }
            // Clearing found lets onDiscoveryStop schedule another scan if the scan started below
            // ends without a connection.
            found = false
            SchedulerHolder.execute {
                try {
                    progress.visibility = View.VISIBLE
                    start.visibility = View.GONE
                    wearable.discovery.startScan(deviceType)
                } catch (e: Exception) {
                    Logs.error(TAG, e,"TEMPERATURE:: onDeviceConnectionError")
                }
            }
        }

        /**
         * Called by manager when a device of the connected devices list becomes "disconnected".
         * @param device the device
         */
        override fun onDeviceDisconnected(device: Device) {
            // This checks isTerminated rather than the measureTerminated flag used for
            // connection errors. After a finished measure, a disconnect leaves the screen as it is
            // instead of rescanning.
            if (device.info.deviceName != deviceType || isTerminated)  {// si è terminato un misuraggio ignora l'evento disconnessione
                return
            }
            // found is reset for the same reason as in onDeviceConnectionError; unlike that path,
            // this one also moves the tutorial back to WAITING.
            found = false
            SchedulerHolder.execute {
                try {
                    progress.visibility = View.VISIBLE
                    start.visibility = View.GONE
                    wearable.discovery.startScan(deviceType)
                    viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.TEMP)
                } catch (e: Exception) {
                    Logs.error(TAG, e,"TEMPERATURE:: onDeviceDisconnected")
                }
            }
        }

        /**
         * Called when the scanner discovers a device.
         * @param driver the driver
         * @param device the device
         */
        override fun onDeviceFound(driver: Driver, device: Device) {
            if (device.info.deviceName != deviceType) {
                return
            }

            // Only linked devices are connected, and only while the fragment is visible and the
            // measure has not terminated; other sightings leave found unchanged.
            if (device.linked && isVisible && !isTerminated) { // visible => in un tile i devices possono essere solo in connessione/connessi
                found = true
                Logs.debug(TAG, "TEMPERATURE:: onDeviceFound:: connecting..")
                device.connect()
            }
        }

        /**
         * Called by manager before measurement starts.
         * @param device the device
         */
        override fun onDeviceMeasure(device: Device) {
            if (device.info.deviceName != deviceType) {
                return
            }
            // The flag is raised when the measure starts, not when it ends.
            measureTerminated = true
        }

        /**
         * Called by manager when during measurement the device cannot continue.
         * @param device the device
         * @param errorCode the error code
         * @param msg the error message
         */
        override fun onDeviceMeasureError(device: Device, errorCode: Int, msg: String) {
            if (device.info.deviceName != deviceType) {
                return
            }
            measureError()
        }

        /**
         * Called by manager when the measure is stopped by device.
         * @param device the device
         */
        override fun onDeviceMeasureStopped(device: Device) {
            if (device.info.deviceName != deviceType) {
                return
            }
            // Removes queued TemperatureNotificationMessage entries by their type id before
            // measureTerminated() runs.
            MessageBus.removeById(TemperatureNotificationMessage.typeId)
            measureTerminated()
        }

        /**
         * Device Status update
         *
         * @param device the device
         */
        override fun onDeviceStatusUpdate(device: Device) {
            // Only negative battery values are skipped here, so 0 is still shown, whereas
            // onCreateView shows the battery only when it is above 0.
            if (device.info.deviceName != deviceType || device.battery < 0) {
                return
            }
            // The string is built before the scheduler block; the battery number goes in as text
            // to battery_format, followed by a percent sign.
            val b = "${getString(R.string.battery_format, device.battery.toString())}%"
            SchedulerHolder.execute {
                try {
                    battery.text = b
                    battery.visibility = View.VISIBLE
                    // While the device is sampling, the spinner stays up and the start button
                    // stays hidden.
                    if (!device.isSampling) {
                        progress.visibility = View.GONE
                        start.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "TEMPERATURE:: onDeviceStatusUpdate")
                }
            }
        }

        override fun onDiscoveryStop(scanner: IScanner) {
            super.onDiscoveryStop(scanner)
            // A retry needs two conditions: nothing linked was found, and the scanner still knows
            // the device name. The scan for the same name then restarts after a delay of 2000 ms.
            if (!found && scanner.isDeviceKnown(deviceType)) {
                Logs.debug(TAG, "TEMPERATURE:: onDiscoveryStop:: found $found")
                SchedulerHolder.executeAfter(2_000L) {
                    wearable.discovery.startScan(deviceType)
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_sporadic, container, false)
        val title = getString(R.string.ask_confirm_stop_measure)
        // Pressing back asks for confirmation, using the ask_confirm_stop_measure text as the
        // title.
        initBackFabWithConfirmation(v, title)
        v.findViewById<TextView>(R.id.sporadic_title)?.text = getString(R.string.tile_thermometer)
        v.findViewById<ImageView>(R.id.img_Title)?.setImageResource(R.drawable.img_tile_thermometer)
        progress = v.findViewById(R.id.progress)
        start = v.findViewById(R.id.cardStartStop)
        battery = v.findViewById<TextView>(R.id.txtBatteryLevel)
        textTutorial = v.findViewById<TextView>(R.id.txtTutorialSporadic)
        imageTutorial = v.findViewById<ImageView>(R.id.imgTutorialSporadic)
        // The starting state is the WAITING tutorial, with the spinner shown and the start button
        // hidden until a status update or a known battery level reveals it.
        viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.TEMP)
        start.visibility = View.GONE
        progress.visibility = View.VISIBLE
        // Each tap hides the button and shows the spinner first; the button only comes back
        // through onDeviceStatusUpdate or the battery branch below.
        start.setOnClickListener { // start stop measure
            start.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // If no device with this name is known, the tap only starts a scan and leaves the
            // tutorial unchanged.
            val device = wearable.deviceManager.getDevice(deviceType)
            if(device != null) {
                // For any other status, or for an unlinked device, nothing is sent to the device,
                // yet the tutorial still switches to MEASURING.
                when (device.status) {
                    Device.Status.CONNECTED -> {
                        device.start()
                    }
                    Device.Status.DISCONNECTED -> {
                        if (device.linked) {
                            device.connect()
                        }
                    }
                    Device.Status.FOUND -> {
                        if (device.linked) {
                            device.connect()
                        }
                    }
                    else -> {
                    }
                }
                viewTutorial(TutorialStep.MEASURING,  DriverInfo.MeasureCategory.TEMP)
            }else{
                wearable.discovery.startScan(deviceType)
            }
        }

        try {
            // When deviceType is not configured, the user sees a message, the screen navigates
            // back, and the inflated view is still returned to the framework.
            if(!wearable.config.hasDeviceNamed(deviceType)){
                try {
                    gatewayActivity.showMessage(getString(R.string.device_not_configured))
                    gatewayActivity.navigateBack()
                } catch (e: Exception) {
                    Logs.error(TAG, e, "onStart")
                }
                return v
            }
            val devices = wearable.deviceManager.getDevicesByTarget(deviceType)
            // With no known devices, a scan is started, and onDeviceFound connects the device once
            // it appears.
            if (devices.isEmpty()) { // se non ab abbiamo ancora trovato chiediamo scansione
                viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.TEMP)
                wearable.discovery.startScan(deviceType)
            } else {
                for (device in devices) {
                    // Every known device is tagged as a temperature device before its status is
                    // checked.
                    device.measureCategory = DriverInfo.MeasureCategory.TEMP
                    when {
                        device.status == Device.Status.FOUND -> {
                            if(device.linked) {
                                device.connect() // connessione
                            }
                        }
                        device.status == Device.Status.DISCONNECTED -> { // connessione
                            if(device.linked) {
                                device.connect()
                            }
                        }
                        else -> {
                            // For a device that is already connected or in another state, the
                            // spinner stays until the battery level is above 0; then the battery
                            // is shown and the start button replaces the spinner.
                            progress.visibility = View.VISIBLE
                            start.visibility = View.GONE
                            if (device.battery > 0) {
                                battery.text = "${getString(R.string.battery_format, device.battery.toString())}%"
                                battery.visibility = View.VISIBLE
                                progress.visibility = View.GONE
                                start.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }catch (e: Exception) {
            // Any failure during setup is logged as a warning and leaves the screen.
            Logs.warn(TAG, "onStart::err ${e.message}")
            gatewayActivity.navigateBack()
        }
        return v
    }

    companion object {
        private
        var TAG: String = TemperatureFragment::class.java.simpleName
    }
}
