/*
 * Runs a single sporadic glucose reading for the device whose name onCreate reads from the
 * wearable configuration into deviceType. onCreateView builds the shared sporadic layout and wires
 * the start card. Depending on whether the device is configured and already known to the device
 * manager, it then connects the device, starts it or scans for it. From then on the overridden
 * events object reacts to discovery, connection, status and measurement callbacks. It updates the
 * progress, start, battery and tutorial views through SchedulerHolder.execute or onUI. The found
 * flag is shared between onDeviceFound, the error and disconnect handlers and onDiscoveryStop, and
 * it decides whether scanning restarts.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog
import com.dorsaza.app.digistatgateway.ui.helper.TutorialStep
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.messages.GlycemiaNotificationMessage
import com.brirotro.sdk.core3.SchedulerHolder

class GlucometerFragment : SporadicFragment() {

    companion object {
        private var TAG: String = GlucometerFragment::class.java.simpleName
    }

    /**
     * Each callback that receives a Device returns early unless info.deviceName equals deviceType,
     * so other wearables reported through the same listener leave this screen untouched.
     */
    override val events =
        object : WearableEvents() {
            // Set when a linked, matching device is seen and connect() is called; cleared on
            // connection error or disconnect; read by onDiscoveryStop to decide whether another
            // scan is needed.
            var found = false

            override fun onDeviceConnected(device: Device) {
                // A connection moves the tutorial to PREPARING and calls device.start() at once,
                // so no second press of the start card is needed; any exception is only logged.
                if (device.info.deviceName == deviceType)
                    SchedulerHolder.execute {
                        try {
                            Logs.debug(TAG, "GLUCOMETER: onDeviceConnected:: connected")
                            viewTutorial(TutorialStep.PREPARING)
                            device.start()
                        } catch (ex: Exception) {
                            Logs.error(TAG, ex, "GLUCOMETER:: onDeviceConnected")
                        }
                    }
            }

            override fun onDeviceConnectionError(
                device: Device,
                error: Int,
                msg: String
            ) {
                // Ignored once measureTerminated is set; otherwise found is cleared, the start
                // card is swapped for the progress view and a new scan for deviceType begins, with
                // the tutorial left as it was.
                if (device.info.deviceName == deviceType && !measureTerminated)
                {
                    found = false
                    SchedulerHolder.execute {
                        try {
                            progress.visibility = View.VISIBLE
                            start.visibility = View.GONE
                            wearable.discovery.startScan(deviceType)
                        } catch (ex: Exception) {
                            Logs.error(TAG, ex, "GLUCOMETER:: onDeviceConnectionError")
                        }
                    }
                }
            }


            override fun onDeviceDisconnected(device: Device) {
                // This path checks isTerminated rather than measureTerminated, and besides
                // rescanning it resets the tutorial to WAITING.
                if (device.info.deviceName == deviceType && !isTerminated)
                {
                    found = false
                    SchedulerHolder.execute {
                        try {

                            progress.visibility = View.VISIBLE
                            start.visibility = View.GONE

                            wearable.discovery.startScan(deviceType)

                            viewTutorial(TutorialStep.WAITING)
                        } catch (ex: Exception) {
                            Logs.error(TAG, ex, "GLUCOMETER:: onDeviceDisconnected")
                        }
                    }
                }
            }

            override fun onDeviceFound(driver: Driver, device: Device) {
                if (device.info.deviceName == deviceType)
                {
                    // Only linked devices are connected, and only while this fragment is visible
                    // and not terminated; an unlinked match leaves found false, so the next
                    // onDiscoveryStop may rescan.
                    if (device.linked && this@GlucometerFragment.isVisible && !isTerminated) {
                        found = true
                        Logs.debug(TAG, "GLUCOMETER:: onDeviceFound:: connecting..")
                        device.connect()
                    }
                }
            }

            override fun onDeviceMeasure(device: Device) {
                if (device.info.deviceName == deviceType) {
                    // Any pending GlycemiaNotificationMessage is removed from the bus before
                    // measureTerminated() runs; onDeviceMeasureStopped follows the same two steps.
                    MessageBus.removeById(GlycemiaNotificationMessage.typeId)
                    measureTerminated()
                }
            }

            override fun onDeviceMeasureError(device: Device, err: Int, msg: String) {
                if (device.info.deviceName == deviceType) {
                    try {
                        onUI {
                            onGateway {
                                // The previous dialog, if any, is cancelled first, so repeated
                                // errors leave only one measure_failed dialog on screen.
                                dialog?.cancel()

                                dialog = Dialog.info(it, getString(R.string.measure_failed))
                            }
                        }
                    } catch (ex: Exception) {
                        Logs.warn(TAG, "error visualizing measure_failed")
                    }
                }
            }

            override fun onDeviceMeasureStopped(device: Device) {
                if (device.info.deviceName == deviceType) {
                    MessageBus.removeById(GlycemiaNotificationMessage.typeId)
                    measureTerminated()
                }
            }

            override fun onDeviceStatusUpdate(device: Device) {
                // Negative readings are skipped, but zero is shown here, unlike the check in
                // onCreateView; a battery of 80 formats "80" through battery_format and appends
                // "%".
                if (device.info.deviceName == deviceType) if (device.battery >= 0) {
                    val batteryLevel: String =
                        getString(R.string.battery_format, device.battery.toString()) + "%"
                    SchedulerHolder.execute {
                        try {
                            battery.text = batteryLevel
                            battery.visibility = View.VISIBLE
                        } catch (ex: Exception) {
                            Logs.error(TAG, ex, "WEIGHT:: onDeviceStatusUpdate")
                        }
                    }
                }
            }

            override fun onDiscoveryStop(scanner: IScanner) {
                super.onDiscoveryStop(scanner)
                // If a scan ends without a linked match and the scanner still knows deviceType,
                // another scan is scheduled after 2 * 1000 = 2000 ms, so scanning repeats after
                // every scan that stops without a match.
                if (!found && scanner.isDeviceKnown(deviceType))
                {
                    Logs.debug(TAG, "GLUCOMETER:: onDiscoveryStop:: found $found")

                    SchedulerHolder.executeAfter((2 * 1000).toLong()) {
                        wearable.discovery.startScan(deviceType)
                    }
                }
            }

        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // deviceType is assigned only when manager is non-null; otherwise it keeps whatever value
        // it already had.
        manager?.let {
            deviceType = it.wearableManager.config.findGlucometerDeviceName()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_sporadic, container, false)

        // Leaving through the back button first asks the user to confirm with
        // ask_confirm_stop_measure.
        initBackFabWithConfirmation(root, getString(R.string.ask_confirm_stop_measure))

        root.findViewById<TextView>(R.id.sporadic_title)?.let {
            it.text = getString(R.string.tile_glucometer)
        }
        root.findViewById<ImageView>(R.id.img_Title)?.let {
            it.setImageResource(R.drawable.img_tile_glucometer)
        }
        progress = root.findViewById(R.id.progress)
        start = root.findViewById(R.id.cardStartStop)
        battery = root.findViewById(R.id.txtBatteryLevel)
        textTutorial = root.findViewById(R.id.txtTutorialSporadic)
        imageTutorial = root.findViewById(R.id.imgTutorialSporadic)

        viewTutorial(TutorialStep.WAITING)

        // The card hides itself behind the progress view. A linked FOUND or DISCONNECTED device is
        // connected, and its start then follows in onDeviceConnected. A CONNECTED device is
        // started directly, and other statuses do nothing. The tutorial shows MEASURING whenever
        // the device exists, and a device unknown to deviceManager triggers a scan instead.
        start.setOnClickListener {
            start.visibility = View.GONE
            progress.visibility = View.VISIBLE
            val d = wearable.deviceManager.getDevice(deviceType)
            if (d != null) {
                when(d.status){
                    Device.Status.FOUND,
                    Device.Status.DISCONNECTED -> {
                        if(d.linked)d.connect()
                    }
                    Device.Status.CONNECTED -> {
                        d.start()
                    }
                    else -> {
                        //nothing
                    }
                }
                viewTutorial(TutorialStep.MEASURING)
            }else{
                wearable.discovery.startScan(deviceType)
            }
        }

        try {

            // An unconfigured device name shows device_not_configured and navigates back without
            // touching devices or scanning.
            if (!wearable.config.hasDeviceNamed(deviceType)) {
                try {
                    gatewayActivity.showMessage(getString(R.string.device_not_configured))
                    gatewayActivity.handleBack()
                } catch (ex: Exception) {
                    Logs.error(TAG, ex, "onStart")
                }
            } else {

                var tryDiscover = false
                // Linked FOUND or DISCONNECTED devices are connected, and any other status is
                // started at once, showing its battery only when above zero; a scan is started
                // only when no device targets deviceType.
                val devices = wearable.deviceManager.getDevicesByTarget(deviceType)

                if(devices.isEmpty()){
                    tryDiscover = true
                }else{
                    for (d in devices) {
                        when (d.status) {
                            Device.Status.FOUND, Device.Status.DISCONNECTED ->{
                                if(d.linked)
                                    d.connect()
                            }
                            else -> {
                                d.start()
                                if (d.battery > 0) {
                                    val batteryLevel: String =
                                        getString(R.string.battery_format, d.battery.toString()) + "%"
                                    battery.text = batteryLevel
                                    battery.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }

                if(tryDiscover){
                    viewTutorial(TutorialStep.WAITING)
                    wearable.discovery.startScan(deviceType)
                }
            }
        } catch (ex: Exception) {
            // Any failure during setup is logged as a warning and the fragment navigates back.
            Logs.warn(TAG, "onStart::err " + ex.message)
            gatewayActivity.handleBack()
        }
        return root
    }
}
