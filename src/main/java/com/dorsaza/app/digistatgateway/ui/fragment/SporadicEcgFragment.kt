/*
 * Runs a one-off ECG measurement on a wearable and shows its progress with tutorial steps, a
 * progress indicator, a start card and a battery label. onCreate takes the ECG device name from
 * the wearable configuration into deviceType, and every event callback ignores devices whose name
 * differs. onCreateView checks that this device is configured, then connects to it, starts it, or
 * begins a scan. After that the events object moves things along: a found linked device is
 * connected, a connection starts the shared measure object, a stop clears ECG notifications and
 * ends the measurement, and a disconnect or connection error starts a new scan. The found flag,
 * shared between onDeviceFound and onDiscoveryStop, decides whether an ended scan is restarted.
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
import com.dorsaza.app.digistatgateway.wearable.core.measure.TimeLimitedMeasureWithTimeout
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.messages.EcgNotificationMessage
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.core3.SchedulerHolder

class SporadicEcgFragment : SporadicFragment() {

    companion object {
        private var TAG = SporadicEcgFragment::class.java.simpleName
    }

    /**
     * One measure instance serves both the connection callback and the start card, so every
     * measurement of this fragment runs with the same error handler. The constructor arguments 30
     * and 90 are passed to TimeLimitedMeasureWithTimeout as they stand.
     */
    private var measure =
            object : TimeLimitedMeasureWithTimeout(30, 90) {

                // When a measurement of the ECG device fails, a measure_failed info dialog is
                // shown on the UI thread. If the fragment has no activity, the safe call skips it
                // and nothing is shown.
                override fun onDeviceMeasureError(device: Device, code: Int, msg: String) {
                    if (device.info.name == deviceType) {
                        try {
                            try {
                                activity?.runOnUiThread {
                                    try {
                                        onGateway {
                                            // Any dialog still open is cancelled before the field
                                            // is replaced, so the field only ever holds the newest
                                            // dialog.
                                            dialog?.cancel()
                                            // The dialog is built from the value that onGateway
                                            // passes to its block.
                                            dialog =
                                                    com.dorsaza.app.digistatgateway.ui.dialog.Dialog
                                                            .info(
                                                                    it,
                                                                    getString(
                                                                            R.string
                                                                                    .measure_failed
                                                                    )
                                                            )
                                        }
                                    } catch (ex: java.lang.Exception) {
                                        Logs.error(
                                                DigistatGatewayBaseFragment.TAG,
                                                ex,
                                                "error executing callback on ui thread"
                                        )
                                    }
                                }
                            } catch (ex: java.lang.Exception) {
                                Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
                            }
                        } catch (ex: java.lang.Exception) {
                            Logs.warn(TAG, "error visualizing measure_failed")
                        }
                    }
                }
            }

    /**
     * Event handlers for this fragment's ECG device: each one first checks that the event is for
     * deviceType and does nothing otherwise.
     */
    override val events: WearableEvents =
            object : WearableEvents() {

                // Set when onDeviceFound starts a connection and cleared on connection errors and
                // disconnects; onDiscoveryStop starts a new scan only while it is false.
                var found = false

                override fun onDeviceConnected(device: Device) {
                    if (device.info.name == deviceType) {
                        // The category is set before measuring so the device runs an ECG
                        // measurement.
                        device.measureCategory = DriverInfo.MeasureCategory.ECG
                        SchedulerHolder.execute {
                            try {
                                Logs.debug(TAG, "ECG: onDeviceConnected:: connected")
                                viewTutorial(
                                        TutorialStep.PREPARING,
                                        DriverInfo.MeasureCategory.ECG
                                )
                                // Starts the shared measure after the tutorial has switched to
                                // PREPARING.
                                device.measure(measure)
                            } catch (ex: java.lang.Exception) {
                                Logs.error(TAG, ex, "ECG:: onDeviceConnected")
                            }
                        }
                    }
                }

                override fun onDeviceConnectionError(device: Device, code: Int, msg: String) {
                    // Errors that arrive after measureTerminated is set are ignored, so a finished
                    // measurement does not start scanning again.
                    if (device.info.name == deviceType && !measureTerminated) {
                        // Clearing found lets onDiscoveryStop restart the scan if this new scan
                        // ends without a match.
                        found = false
                        SchedulerHolder.execute {
                            try {

                                progress.visibility = View.VISIBLE
                                start.visibility = View.GONE

                                wearable.discovery.startScan(deviceType)
                            } catch (ex: java.lang.Exception) {
                                Logs.error(TAG, ex, "ECG:: onDeviceConnectionError")
                            }
                        }
                    }
                }

                override fun onDeviceDisconnected(device: Device) {
                    // The check uses isTerminated, so a disconnect after the fragment has finished
                    // does not start a scan.
                    if (device.info.name == deviceType && !isTerminated) {
                        found = false
                        SchedulerHolder.execute {
                            try {
                                progress.visibility = View.VISIBLE
                                start.visibility = View.GONE
                                wearable.discovery.startScan(deviceType)
                                // Puts the tutorial back to WAITING because the device has to be
                                // found and connected again.
                                viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.ECG)
                            } catch (ex: java.lang.Exception) {
                                Logs.error(TAG, ex, "ECG:: onDeviceDisconnected")
                            }
                        }
                    }
                }

                override fun onDeviceFound(driver: Driver, device: Device) {
                    // A device is connected only if its name matches, it is linked, the fragment
                    // is visible and the fragment is not terminated. An unlinked device is never
                    // connected here.
                    if (device.info.name == deviceType &&
                                    device.linked &&
                                    !isVisible.not() &&
                                    !isTerminated
                    ) {
                        // Marks the scan as successful so that onDiscoveryStop will not restart
                        // it.
                        found = true
                        Logs.debug(TAG, "ECG:: onDeviceFound:: connecting..")
                        device.connect()
                    }
                }

                override fun onDeviceMeasure(device: Device) {
                    if (device.info.name == deviceType) {}
                }

                override fun onDeviceMeasureError(device: Device, code: Int, msg: String) {
                    if (device.info.name == deviceType) {
                        // This handler ends the fragment's measurement flow; the measure object's
                        // own error handler shows the failure dialog.
                        measureError()
                    }
                }

                override fun onDeviceMeasureStarted(device: Device) {
                    // The base handler runs first, and then the tutorial moves to MEASURING for
                    // the ECG device.
                    super.onDeviceMeasureStarted(device)
                    if (device.info.name == deviceType) {

                        SchedulerHolder.execute {
                            viewTutorial(TutorialStep.MEASURING, DriverInfo.MeasureCategory.ECG)
                        }
                    }
                }

                override fun onDeviceMeasureStopped(device: Device) {
                    if (device.info.name == deviceType) {
                        // Removes pending ECG notification messages from the bus before the
                        // measurement is ended.
                        MessageBus.removeById(EcgNotificationMessage.typeId)
                        measureTerminated()
                    }
                }

                override fun onDeviceStatusUpdate(device: Device) {
                    if (device.info.name == deviceType) {
                        // A negative level is never shown. For example, a battery value of 75
                        // gives the battery_format text with "75" inserted, followed by "%".
                        if (device.battery >= 0) {
                            val batteryText: String =
                                    getString(
                                            R.string.battery_format,
                                            device.battery.toString()
                                    ) + "%"
                            SchedulerHolder.execute {
                                try {
                                    // The text is built before the scheduled block runs, so the
                                    // block only assigns the result to the views.
                                    battery.text = batteryText
                                    battery.visibility = View.VISIBLE
                                } catch (ex: java.lang.Exception) {
                                    Logs.error(TAG, ex, "ECG:: onDeviceStatusUpdate")
                                }
                            }
                        }
                    }
                }

                override fun onDiscoveryStop(scanner: IScanner) {
                    super.onDiscoveryStop(scanner)
                    // The scan restarts only if no matching device was found and the scanner knows
                    // the type. For example, a scan that ends with found false is started again
                    // after 2000 ms.
                    if (!found && scanner.isDeviceKnown(deviceType)) {
                        Logs.debug(TAG, "ECG:: onDiscoveryStop:: found $found")
                        // restart scanning after a short pause
                        SchedulerHolder.executeAfter(2000L) {
                            wearable.discovery.startScan(deviceType)
                        }
                    }
                }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If manager is null, deviceType keeps its earlier value.
        manager?.let { deviceType = it.wearableManager.config.findEcgDeviceName() }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sporadic, container, false)

        // The back button asks for confirmation with the stop-measure message before leaving.
        initBackFabWithConfirmation(view, getString(R.string.ask_confirm_stop_measure))

        view.findViewById<TextView>(R.id.sporadic_title)?.let {
            it.text = getString(R.string.tile_ecg)
        }

        view.findViewById<ImageView>(R.id.img_Title)?.let { it.setImageResource(R.drawable.img_tile_ecg) }

        // These view fields have to be assigned before any event handler or tutorial step uses
        // them.
        progress = view.findViewById(R.id.progress)
        start = view.findViewById(R.id.cardStartStop)
        battery = view.findViewById(R.id.txtBatteryLevel)

        textTutorial = view.findViewById(R.id.txtTutorialSporadic)
        imageTutorial = view.findViewById(R.id.imgTutorialSporadic)
        viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.ECG)
        // When the start card is tapped, it hides itself and shows the progress indicator, then
        // acts on the device's status. A FOUND or DISCONNECTED device connects only if it is
        // linked. A CONNECTED device starts the measure straight away. Any other status leaves the
        // device untouched, but the tutorial still shows MEASURING. If the manager has no such
        // device, a scan is started instead.
        start.setOnClickListener {
            start.visibility = View.GONE
            progress.visibility = View.VISIBLE
            val device = wearable.deviceManager.getDevice(deviceType)
            device?.let {
                when (it.status) {
                    Device.Status.FOUND, Device.Status.DISCONNECTED -> {
                        if (it.linked) {
                            it.connect()
                        }
                    }
                    Device.Status.CONNECTED -> {
                        it.measure(measure)
                    }
                    else -> {}
                }
                viewTutorial(TutorialStep.MEASURING, DriverInfo.MeasureCategory.ECG)
            }
                    ?: run { wearable.discovery.startScan(deviceType) }
        }

        try {
            // If the ECG device is not configured, an error is shown and the fragment navigates
            // back. No scan or connection is attempted in that case.
            if (!wearable.config.hasDeviceNamed(deviceType)) {
                try {
                    gatewayActivity.showError(getString(R.string.device_not_configured))
                    gatewayActivity.handleBack()
                } catch (ex: java.lang.Exception) {
                    Logs.error(TAG, ex, "onStart")
                }
            } else {
                val devices = wearable.deviceManager.getDevicesByTarget(deviceType)
                // With no devices for this target, the tutorial shows WAITING and a scan begins,
                // which leads to onDeviceFound.
                if (devices.isEmpty()) {
                    viewTutorial(TutorialStep.WAITING, DriverInfo.MeasureCategory.ECG)
                    wearable.discovery.startScan(deviceType)
                } else {
                    // Each device for the target is marked as ECG. A FOUND or DISCONNECTED device
                    // connects if it is linked, and any other status calls start() and shows the
                    // battery level.
                    devices.forEach {
                        it.measureCategory = DriverInfo.MeasureCategory.ECG
                        when (it.status) {
                            Device.Status.FOUND, Device.Status.DISCONNECTED -> {
                                if (it.linked) {
                                    it.connect()
                                }
                            }
                            else -> {
                                it.start()
                                // Unlike onDeviceStatusUpdate, a level of exactly 0 is not shown
                                // here.
                                if (it.battery > 0) {
                                    val batteryText: String =
                                            getString(
                                                    R.string.battery_format,
                                                    it.battery.toString()
                                            ) + "%"
                                    battery.text = batteryText
                                    battery.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: java.lang.Exception) {

            // Any failure while setting up the devices is logged as a warning, and the fragment
            // navigates back.
            Logs.warn(TAG, "onStart::err ${ex.message}")
            gatewayActivity.handleBack()
        }
        return view
    }
}
