/*
 * Runs one SpO2 measurement screen for the device named in deviceType, which onCreate reads from
 * the wearable config. onCreateView then connects, starts or scans for matching devices depending
 * on their status, and the events object reacts to discovery, connection, disconnection and errors
 * by connecting, rescanning or switching between the progress and start views. These callbacks
 * post their view changes through SchedulerHolder.execute and log any exception instead of
 * throwing it. The start button drives a Po3Device through the time-limited measure object, and
 * onDestroy unlinks every device of deviceType.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.helper.TutorialStep
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.measure.TimeLimitedMeasureWithTimeout
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.messages.Spo2NotificationMessage
import com.brirotro.sdk.po3.Po3Device
import com.brirotro.sdk.core3.SchedulerHolder

class PulseOximeterFragment : SporadicFragment() {

    companion object {
        private val TAG = PulseOximeterFragment::class.java.simpleName
    }
    
    /**
     * Every handler first compares the device name with deviceType, so events from other devices
     * are ignored.
     */
    override val events = object: WearableEvents() {
        // Set only when onDeviceFound issues a connect, and cleared on connection error or
        // disconnection; onDiscoveryStop rescans only while it is false.
        var found = false

        override fun onDeviceFound(driver: Driver, device: Device) {
            if (device.info.deviceName == deviceType) {
                // Only a linked device is connected, and only while the fragment is visible and
                // not terminated; otherwise found stays false, so the next discovery stop can
                // schedule a rescan.
                if(device.linked) {
                    if(isVisible && !isTerminated) {
                        found = true
                        Logs.debug(TAG, "PO: onDeviceFound:: connecting..")
                        device.connect()
                    }
                }
            }
        }

        override fun onDeviceStatusUpdate(device: Device) {
            // A negative battery value is skipped, which leaves the label as it was.
            if (device.info.deviceName == deviceType && device.battery >= 0) {
                // For a battery value of 80, battery_format is filled with "80" and a percent sign
                // is appended.
                val txtBattery = "${getString(R.string.battery_format, device.battery.toString())}%"

                SchedulerHolder.execute {
                    try {
                        battery.text = txtBattery
                        battery.visibility = View.VISIBLE
                    }catch (e: Exception) {
                        Logs.error(TAG, e,":: onDeviceStatusUpdate")
                    }
                }
            }
        }

        override fun onDeviceConnected(device: Device) {
            if (device.info.deviceName == deviceType) {
                // The category is set to SPO2 before start() runs, so the device measures oxygen
                // saturation.
                device.measureCategory = DriverInfo.MeasureCategory.SPO2
                Logs.debug(TAG, "PO: onDeviceConnected:: connected")
                SchedulerHolder.execute {
                    try {
                        // A Po3Device waits for the user to press start. Any other device starts
                        // measuring as soon as it connects.
                        if (device is Po3Device) {
                            progress.visibility = View.GONE
                            start.visibility = View.VISIBLE
                        } else {
                            device.start()
                        }

                        viewTutorial(TutorialStep.PREPARING, DriverInfo.MeasureCategory.SPO2)
                    }catch (e: Exception) {
                        Logs.error(TAG, e,":: onDeviceConnected")
                    }
                }
            }
        }

        override fun onDeviceConnectionError(device: Device, errorCode: Int, message: String) {
            if (device.info.deviceName == deviceType) {
                // The reconnect is skipped once measureTerminated is true, so an error after the
                // measurement has ended does not trigger a rescan.
                if(!measureTerminated) {
                    found = false
                    SchedulerHolder.execute {
                        try {
                            progress.visibility = View.VISIBLE
                            start.visibility = View.GONE

                            // A new scan starts the onDeviceFound and connect path again for the
                            // same device name.
                            wearable.discovery.startScan(deviceType)
                        }catch (e: Exception) {
                            Logs.error(TAG, e,":: onDeviceConnectionError")
                        }
                    }
                }
            }
        }

        override fun onDeviceDisconnected(device: Device) {
            if (device.info.deviceName == deviceType) {
                // Once the fragment is terminated, a disconnection no longer triggers a rescan or
                // a tutorial change.
                if(!isTerminated) {
                    found = false
                    SchedulerHolder.execute {
                        try {
                            progress.visibility = View.VISIBLE
                            start.visibility = View.GONE

                            wearable.discovery.startScan(deviceType)

                            viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.SPO2)
                        }catch (e: Exception) {
                            Logs.error(TAG, e,":: onDeviceDisconnected")
                        }
                    }
                }
            }
        }

        override fun onDeviceMeasureStopped(device: Device) {
            super.onDeviceMeasureStopped(device)

            if (device.info.deviceName == deviceType) {
                // Any pending SpO2 notification is removed from the bus before measureTerminated
                // ends the measurement.
                MessageBus.removeById(Spo2NotificationMessage.typeId)

                measureTerminated()
            }
        }

        // Left empty, so measurement events bring no change to this screen.
        override fun onDeviceMeasure(device: Device) {
        }

        override fun onDiscoveryStop(scanner: IScanner) {
            // A retry is scheduled only when no connect was issued and the scanner knows
            // deviceType; the 5000 ms delay spaces the retries, and the cycle repeats each time a
            // scan stops without a connect.
            if(!found) {
                if(scanner.isDeviceKnown(deviceType)) {
                    Logs.debug(TAG, "PO: onDiscoveryStop:: found $found")
                    SchedulerHolder.executeAfter(5000L) {
                        wearable.discovery.startScan(deviceType)
                    }
                }
            }
        }
    }

    /**
     * Passed to Po3Device.measure from the start button; its callbacks pass errors to measureError
     * and show the progress view once measuring begins.
     */
    private var measure = object: TimeLimitedMeasureWithTimeout(5, 30){
        override fun onDeviceMeasureError(device: Device, errorCode: Int, message: String) {
            if (device.info.deviceName == deviceType) {
                measureError()
            }
        }

        override fun onDeviceMeasureStarted(device: Device) {
            // The base class handling runs first; the view change is then posted only for a device
            // named deviceType.
            super.onDeviceMeasureStarted(device)
            if (device.info.deviceName == deviceType) {
                SchedulerHolder.execute {
                    progress.visibility = View.VISIBLE
                    start.visibility = View.GONE
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When manager is null, deviceType keeps whatever value SporadicFragment gives it.
        manager?.apply {
            deviceType = wearableManager.config.findSpo2DeviceName()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_pulse_oximeter, container, false)

        // Pressing back asks the user to confirm before the measurement is stopped.
        initBackFabWithConfirmation(view, getString(R.string.ask_confirm_stop_measure))
        // If any step of the view setup throws, the error is logged and null is returned, so no
        // layout is shown.
        return try {
            progress = view.findViewById(R.id.progress)
            start = view.findViewById(R.id.cardStartStop)
            battery = view.findViewById(R.id.txtBatteryLevel)

            textTutorial = view.findViewById(R.id.txtTutorialSpo2)
            imageTutorial = view.findViewById(R.id.imgTutorialSpo2)

            viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.SPO2)

            start.setOnClickListener {
                start.visibility = View.GONE

                // When no device is registered under deviceType, the elvis branch starts a scan
                // instead.
                val device = wearable.deviceManager.getDevice(deviceType)
                device?.let {
                    val category = DriverInfo.MeasureCategory.SPO2
                    it.measureCategory = category

                    when (it.status) {
                        // A connect leads to onDeviceConnected, which shows the start button again
                        // for a Po3Device or starts any other device.
                        Device.Status.DISCONNECTED, Device.Status.FOUND -> {
                            it.connect()
                        }
                        // PREPARING and CONNECTED devices begin measuring here, either through
                        // measure() for Po3Device devices or through start() for all others.
                        Device.Status.PREPARING, Device.Status.CONNECTED -> {
                            progress.visibility = View.VISIBLE
                            start.visibility = View.GONE

                            if (device is Po3Device) {
                                device.measure(measure)
                            } else {
                                it.start()
                            }

                        }
                        else -> {
                        }
                    }
                    // The MEASURING tutorial is shown for every non-null device, including
                    // statuses that match no branch above.
                    viewTutorial(TutorialStep.MEASURING, category)
                } ?: wearable.discovery.startScan(deviceType)
            }

            // A device name that is not in the config shows a message and leaves the screen right
            // away.
            val wearablePO = wearable.config.hasDeviceNamed(deviceType)
            if(wearablePO) {
                try {
                    // When no devices match, the screen waits and scans; otherwise each device is
                    // handled according to its status.
                    val devices = wearable.deviceManager.getDevicesByTarget(deviceType)
                    if(devices.isEmpty()) {
                        viewTutorial(
                                TutorialStep.WAITING,
                                DriverInfo.MeasureCategory.SPO2
                        )
                        wearable.discovery.startScan(deviceType)
                    } else {
                        devices.forEach {
                            when(it.status) {
                                Device.Status.DISCONNECTED, Device.Status.FOUND -> {
                                    it.connect()
                                }
                                else -> {
                                    // Handled as in onDeviceConnected: an already connected
                                    // Po3Device waits for the start button, and any other device
                                    // starts at once.
                                    if(it is Po3Device) {
                                        progress.visibility = View.GONE
                                        start.visibility = View.VISIBLE
                                    } else {
                                        it.start()
                                    }

                                    // Unlike onDeviceStatusUpdate, this check needs a value above
                                    // zero, so a zero battery is not shown here.
                                    if(it.battery > 0) {
                                        val txtBattery = "${getString(R.string.battery_format, it.battery.toString())}%"
                                        battery.text = txtBattery
                                        battery.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                }catch (e: Exception) {
                    Logs.warn(TAG, "onStart::err ${e.message}")
                    // A failure while reading devices leaves the screen instead of showing a
                    // half-set-up view.
                    gatewayActivity.goBack()
                }

            }else {
                try {
                    gatewayActivity.showMessage(getString(R.string.device_not_configured))
                    gatewayActivity.goBack()
                }catch (e: Exception) {
                    Logs.error(TAG, e, "onStart")
                }
            }
            view
        }catch (e: Exception) {
            Logs.warn(TAG, "onCreateView::err ${e.message}")
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // All devices of deviceType are unlinked after super.onDestroy; any exception is
            // logged so that teardown finishes.
            wearable.deviceManager.unlinkByTarget(deviceType)
        }catch (e: Exception) {
            Logs.warn(TAG, "onDestroy::err ${e.message}")
        }
    }
}
