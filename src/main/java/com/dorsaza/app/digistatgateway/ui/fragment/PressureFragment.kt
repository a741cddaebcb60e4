/*
 * Runs one sporadic pressure measurement against the device whose name onCreate reads from the
 * wearable manager's config. The events object filters every callback by that name and reacts in
 * order: a linked device is connected when found, then shown as ready or started, its battery is
 * displayed, and the measurement ends when it reports results or stops. Failed connections and
 * disconnects switch the view back to the progress indicator and rescan, and an unsuccessful
 * discovery pass is retried after a delay. onCreate must set deviceType before the view is built,
 * because onCreateView and the event handlers both rely on it. UI updates from callbacks run
 * inside SchedulerHolder.execute, and runtime errors there are logged.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.helper.TutorialStep
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.Device.Status
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.messages.PressureNotificationMessage
import com.brirotro.sdk.device2.GeminiDevice
import com.brirotro.sdk.ihealth.IHealthDevice
import com.brirotro.sdk.core3.SchedulerHolder

class PressureFragment : SporadicFragment() {

    /**
     * Each handler does nothing unless the event's device name equals deviceType, so events from
     * other wearables are ignored.
     */
    override val events: WearableEvents = object : WearableEvents() {


        // Set when a matching linked device is found and a connection is requested. It is cleared
        // on a connection error or disconnect, and onDiscoveryStop reads it to decide whether to
        // scan again.
        var found = false

        override fun onDeviceConnected(device: Device) {
            if (device.info.deviceName == deviceType) {
                // The category is assigned on connect so that the device is tagged as a pressure
                // device before any start() call.
                device.measureCategory = DriverInfo.MeasureCategory.PRESSURE
                SchedulerHolder.execute {
                    try {
                        Logs.debug(TAG, "PRESSURE: onDeviceConnected:: connected")
                        // For GeminiDevice and IHealthDevice devices the start card stays hidden and the progress
                        // indicator stays visible. IHealthDevice devices are started from
                        // onDeviceStatusUpdate instead.
                        if (device !is GeminiDevice && device !is IHealthDevice<*>) {
                            progress.visibility = View.GONE
                            start.visibility = View.VISIBLE
                        }
                        viewTutorial(TutorialStep.PREPARING, DriverInfo.MeasureCategory.PRESSURE)
                    } catch (e: Exception) {
                        Logs.error(TAG, e, ":: onDeviceConnected")
                    }
                }
            }
        }

        override fun onDeviceFound(driver: Driver, device: Device) {
            // Unlinked devices are never connected. The fragment must also be visible and not
            // terminated, so a late discovery event after the user leaves opens no connection.
            if (device.info.deviceName == deviceType && device.linked) {
                if (isVisible && !isTerminated) {
                    found = true
                    Logs.debug(TAG, "PRESSURE: onDeviceFound:: connecting..")
                    device.connect()
                }
            }
        }

        override fun onDeviceConnectionError(device: Device, code: Int, msg: String) {
            // This guard uses measureTerminated, which onDeviceMeasure sets, so a connection drop
            // after results arrive triggers no rescan. onDeviceDisconnected checks isTerminated
            // instead.
            if (device.info.deviceName == deviceType && !measureTerminated) {
                found = false
                SchedulerHolder.execute {
                    try {
                        progress.visibility = View.VISIBLE
                        start.visibility = View.GONE
                        wearable.discovery.startScan(deviceType)
                    } catch (e: Exception) {
                        Logs.error(TAG, e, ":: onDeviceConnectionError")
                    }
                }
            }
        }

        override fun onDeviceDisconnected(device: Device) {
            if (device.info.deviceName == deviceType && !isTerminated) {
                found = false
                SchedulerHolder.execute {
                    try {
                        progress.visibility = View.VISIBLE
                        start.visibility = View.GONE
                        wearable.discovery.startScan(deviceType)
                        viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.PRESSURE)
                    } catch (e: Exception) {
                        Logs.error(TAG, e, ":: onDeviceDisconnected")
                    }
                }
            }
        }

        override fun onDeviceStatusUpdate(device: Device) {
            // Negative battery values are skipped, but zero is shown here. The onCreateView path
            // needs a value above zero. For battery 57, the text is the formatted string for "57"
            // followed by "%".
            if (device.info.deviceName == deviceType && device.battery >= 0) {
                // The text is built before the SchedulerHolder.execute block. The percent sign is appended after
                // formatting, so the format string receives only the number.
                val txt: String = getString(R.string.battery_format, device.battery.toString()) + "%"
                SchedulerHolder.execute {
                    try {
                        if (device is IHealthDevice<*>) {
                            // An IHealthDevice is started on every status update of this type with a
                            // non-negative battery, not only the first one.
                            device.start()
                        }
                        battery.text = txt
                        battery.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        Logs.error(TAG, e, ":: onDeviceStatusUpdate")
                    }
                }
            }
        }

        override fun onDeviceMeasureError(device: Device, code: Int, msg: String) {
            if (device.info.deviceName == deviceType) {
                // Error handling is delegated entirely to the inherited measureError().
                measureError()
            }
        }

        override fun onDeviceMeasure(device: Device) {
            if (device.info.deviceName == deviceType) {
                // This only sets the flag. It stops later connection errors from restarting the
                // scan, and the screen stays as it is until onDeviceMeasureStopped.
                measureTerminated = true
            }
        }

        override fun onDeviceMeasureStopped(device: Device) {
            if (device.info.deviceName == deviceType) {
                // Any pending pressure notification is removed from the bus before the measurement
                // is closed.
                MessageBus.removeById(PressureNotificationMessage.typeId)
                measureTerminated()
            }
        }


        override fun onDiscoveryStop(scanner: IScanner) {
            super.onDiscoveryStop(scanner)
            // A rescan is scheduled 2000 ms later only when nothing was found and the scanner
            // knows this device type. Because each pass ends here again, scanning repeats until a
            // device is found.
            if (!found && scanner.isDeviceKnown(deviceType)) {
                Logs.debug(TAG, "PRESSURE: onDiscoveryStop:: found $found")
                SchedulerHolder.executeAfter(2000L) {
                    // restart discovery after a short delay
                    wearable.discovery.startScan(deviceType)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If manager is null, deviceType keeps its inherited value.
        manager?.let { mgmt -> deviceType = mgmt.wearableManager.config.findPressureDeviceName() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_sporadic, container, false)
        // The back button asks the user to confirm before leaving, using the stop-measure
        // question.
        initBackFabWithConfirmation(v, getString(R.string.ask_confirm_stop_measure))
        //progress
        progress = v.findViewById(R.id.progress)
        start = v.findViewById(R.id.cardStartStop)
        battery = v.findViewById(R.id.txtBatteryLevel)
        //tutorial screen
        textTutorial = v.findViewById(R.id.txtTutorialSporadic)
        imageTutorial = v.findViewById(R.id.imgTutorialSporadic)
        // The screen starts in the WAITING tutorial step until a device state is known.
        viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.PRESSURE)


        //handles press on start cardview
        start.setOnClickListener { _: View? ->
            start.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // On a click the progress indicator is always shown. A stored device is then connected
            // if FOUND or DISCONNECTED and linked, or started if CONNECTED. For any other status
            // it is left alone, but the tutorial still moves to MEASURING. With no stored device,
            // a new scan starts.
            val device: Device? = wearable.deviceManager.getDevice(deviceType)
            if (device != null) {
                device.measureCategory = DriverInfo.MeasureCategory.PRESSURE
                when (device.status) {
                    Status.FOUND, Status.DISCONNECTED -> {
                        if (device.linked) {
                            device.connect()
                        }
                    }
                    Status.CONNECTED -> {
                        device.start()
                    }
                    else -> {}
                }
                viewTutorial(TutorialStep.MEASURING, DriverInfo.MeasureCategory.PRESSURE)
            } else {
                wearable.discovery.startScan(deviceType)
            }
        }

        try {
            // If the config has no device with this name, the user gets a message and the fragment
            // navigates back.
            if (wearable.config.hasDeviceNamed(deviceType)) {
                // Every device matching the target is handled in turn. If none exist yet, scanning
                // starts and the WAITING step stays visible.
                val devices: List<Device> = wearable.deviceManager.getDevicesByTarget(deviceType)
                if (devices.isEmpty()) {
                    viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.PRESSURE)
                    wearable.discovery.startScan(deviceType)
                } else {
                    for (device in devices) {

                        // FOUND or DISCONNECTED linked devices are reconnected, and the rest of
                        // the flow continues in onDeviceConnected. Any other status is treated as
                        // already usable.
                        when (device.status) {
                            Status.FOUND, Status.DISCONNECTED -> {
                                if (device.linked) {
                                    device.connect()
                                }
                            }
                            else -> {
                                // A GeminiDevice gets neither start() nor the start card, so the
                                // progress indicator stays visible.
                                when (device) {
                                    is IHealthDevice<*> -> device.start()
                                    !is GeminiDevice -> {
                                        start.visibility = View.VISIBLE
                                        progress.visibility = View.GONE
                                    }
                                }
                                // Here a battery reading of 0 is not shown, unlike in
                                // onDeviceStatusUpdate.
                                if (device.battery > 0) {
                                    val txt: String = getString(R.string.battery_format, device.battery.toString()) + "%"
                                    battery.text = txt
                                    battery.visibility = View.VISIBLE
                                }
                            }
                        }

                    }
                }
            } else {
                try {
                    gatewayActivity.showMessage(getString(R.string.device_not_configured))
                    gatewayActivity.goBack()
                } catch (e: Exception) {
                    Logs.error(TAG, e, "onStart")
                }
            }
        } catch (e: Exception) {
            // Any exception during setup is logged as a warning and the fragment navigates back.
            // The inflated view is still returned below.
            Logs.warn(TAG, "onStart::err ${e.message}")
            gatewayActivity.goBack()
        }
        return v
    }

    companion object {
        /**
         * The class's simple name, used as the log tag for every Logs call in this fragment.
         */
        private var TAG = PressureFragment::class.java.simpleName
    }
}
