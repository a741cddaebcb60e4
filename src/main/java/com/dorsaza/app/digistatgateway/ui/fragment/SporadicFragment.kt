package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog
import com.dorsaza.app.digistatgateway.ui.helper.TutorialHelper
import com.dorsaza.app.digistatgateway.ui.helper.TutorialStep
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.core3.SchedulerHolder

/**
 * Sporadic measure management, generic implementation
 */
abstract class SporadicFragment : DigistatGatewayBaseFragment() {

    /**
     * Wearable events for different classes of Devices
     */
    abstract val events: WearableEvents

    override fun getMainContainer(): Int = R.id.content_sporadic

    var measureTerminated = false
    var measureError = false

    /**
     * Field for storing the dialog that is displaying the measure result
     */
    var dialog: AlertDialog? = null

    /**
     * Confirmation dialog in case of user wants to leave fragment with
     * measure started
     */
    var confirmation: AlertDialog? = null

    /**
     * Define which device type this fragment should be used for
     */
    lateinit var deviceType: String

    lateinit var textTutorial: TextView
    lateinit var imageTutorial: ImageView

    lateinit var start: View
    lateinit var progress: View
    lateinit var battery: TextView

    var error: TextView? = null

    /**
     * Time the fragment was created.
     * Used as a fallback to let the user leave if no device is found.
     */
    private var enter: Long = 0

    /**
     * Back button management to check if the connection is active or not.
     * If no device is found and more than 10 seconds have passed since enter time,
     * ask confirmation before allowing user to leave the fragment.
     */
    override fun handleBackPress(): Boolean {
        // The clock read here must match the one stored in enter by onCreate, since the two are
        // subtracted to get the elapsed time.
        val devices: List<Device> = wearable.deviceManager.getDevicesByTarget(deviceType)
        if (devices.isEmpty()) {
            // With no device and more than 10000 elapsed since enter, the press is consumed and
            // handleBack runs only once the user confirms. Within that window false is returned
            // and the press is left unhandled here.
            return if (TimeUtils2.getNowMillis() - enter > 10000 /*ten seconds*/) {
                confirmation = Dialog.ask(gatewayActivity, getString(R.string.ask_confirm_stop_measure)) {
                    gatewayActivity.handleBack()
                }
                true
            } else false
        }
        // Any status ordered at or after CONNECTED counts as an active measure. One such device is
        // enough to ask for confirmation.
        devices.forEach { device: Device ->
            if (device.status >= Device.Status.CONNECTED) {
                confirmation = Dialog.ask(gatewayActivity, getString(R.string.ask_confirm_stop_measure)) {
                    gatewayActivity.handleBack()
                }
                return true
            }
        }
        // Every device is below CONNECTED, so leaving needs no confirmation.
        return false
    }

    /**
     * Define the back button with confirmation in case of measure is running
     */
    fun initBackFabWithConfirmation(rootView: View, confirmationMessage: String) {
        rootView.findViewById<View>(R.id.fabBack)?.setOnClickListener {
            val devices = wearable.deviceManager.getDevicesByTarget(deviceType)
            // With no device yet, leaving within 10000 of enter needs no confirmation. After that,
            // the user must confirm.
            if (devices.isEmpty()) {
                if (TimeUtils2.getNowMillis() - enter > 10000 /*ten seconds*/) {
                    this.confirmation = Dialog.ask(gatewayActivity, getString(R.string.ask_confirm_stop_measure)) {
                        gatewayActivity.handleBack()
                    }
                    return@setOnClickListener
                }
                gatewayActivity.handleBack()
                return@setOnClickListener
            }
            // Only the first device is checked
            devices.forEach { device ->
                if (device.status >= Device.Status.CONNECTED) {
                    // Unlike handleBackPress, this path uses the caller's message for the
                    // connected case.
                    this.confirmation = Dialog.ask(gatewayActivity, confirmationMessage) {
                        gatewayActivity.handleBack()
                    }
                } else gatewayActivity.handleBack()
                return@setOnClickListener
            }
        }
    }

    /**
     * Determine if the fragment is in measure terminated status
     */
    val isTerminated: Boolean
        get() = measureTerminated || measureError

    /**
     * Execute actions after measure error has occured
     */
    fun measureError() {
        Logs.debug(TAG, "measureError")
        // The flag is set first so a later measureTerminated call does nothing; an error outranks
        // completion.
        measureError = true
        // The pending leave confirmation is cancelled so it cannot call handleBack a second time.
        try { confirmation?.cancel() } catch (e: Exception) {
            Logs.error(TAG, e, "cancel confirmation error")
        }
        try {
            // When the fragment is not attached, nothing runs and no dialog is shown.
            activity?.also { activity ->
                // Avoid crash if activity is destroyed.
                gatewayActivity.handleBack()
                // The result dialog is built from the activity captured above, after navigating
                // back.
                SchedulerHolder.execute {
                    // Alert user that measure has failed
                    dialog?.cancel()
                    // The earlier result dialog is cancelled first, so only one is shown.
                    dialog = Dialog.info(activity, activity.getString(R.string.measure_failed))
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "measured completed error, hidden activity?")
        }
    }

    /**
     * Execute actions after measure termination
     */
    fun measureTerminated() {
        // Completion is ignored once an error was recorded.
        if (!measureError) {
            Logs.debug(TAG, "measureTerminated")
            measureTerminated = true
            // Close confirmation
            try { confirmation?.cancel() } catch (e: Exception) {
                Logs.error(TAG, e, "cancel confirmation error")
            }
            try {
                // The dialog is built from the activity captured here, not from the fragment,
                // which may be detached by then.
                activity?.also { activity ->
                    // Avoid crash if activity is destroyed.
                    if (!gatewayActivity.preferenceManager.showMeasureCompletedDialog()) {
                        // Simple notification, measure. Measure events come on a worker thread,
                        // and a toast needs the UI thread.
                        val gateway = gatewayActivity
                        activity.runOnUiThread { gateway.showMessage(activity.getString(R.string.measure_completed)) }
                        gatewayActivity.handleBack()
                    } else {
                        // Dialog notification
                        gatewayActivity.handleBack()
                        // Alert user that measure is completed
                        try {
                            // Ensure that activity is valid
                            this@SporadicFragment.activity?.runOnUiThread {
                                // Failures inside the posted block are logged here because the
                                // outer try has already returned when it runs.
                                try {
                                    dialog?.cancel()
                                    dialog = Dialog.info(activity, activity.getString(R.string.measure_completed))
                                } catch (e: Exception) {
                                    Logs.error(DigistatGatewayBaseFragment.TAG, e, "error executing callback on ui thread")
                                }
                            }
                        } catch (e: Exception) {
                            Logs.error(DigistatGatewayBaseFragment.TAG, e, "cannot run on ui thread")
                        }
                    }
                }
            } catch (e: Exception) {
                Logs.error(TAG, e, "measured completed error, hidden activity?")
            }
        }
    }

    /**
     * View initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read current time
        enter = TimeUtils2.getNowMillis()
        // Initialization
        try {
            // Listeners are added here and removed in onDestroy, so each fragment instance
            // registers them once.
            wearable.discovery.addListener(events)
            wearable.addListener(events)
        } catch (e: Exception) {
            Logs.warn(TAG, "onCreate::err ${e.message}")
        }
    }

    /**
     * Release resources and clean up data
     */
    override fun onDestroy() {
        super.onDestroy()
        // Resetting to 0 makes any later elapsed-time check exceed the 10000 window.
        enter = 0L
        // All steps share one try, so an exception stops the remaining cleanup.
        try {
            wearable.discovery.removeListener(events)
            wearable.removeListener(events)
            // Pairing for deviceType is disabled before the devices are disconnected.
            wearable.discovery.stopScan(deviceType)
            // Disconnect all devices
            wearable.deviceManager.getDevicesByTarget(deviceType).forEach { device ->
                device.disconnect()
            }
        } catch (e: Exception) {
            Logs.warn(TAG, "onDestroy::err ${e.message}")
        }
    }

    /**
     * Start hook
     */
    override fun onStart() {
        super.onStart()
        // Debug info
        Logs.verbose(TAG, "start sporadic view")
        // Handle measure error
        if (measureError) {
            // A recorded error is replayed when the fragment becomes visible again. Devices are
            // then disconnected so no measure continues in the background.
            measureError()
            try {
                // Disconnect all devices
                wearable.deviceManager.getDevicesByTarget(deviceType).forEach { device ->
                    device.disconnect()
                }
            } catch (e: Exception) {
                Logs.error(TAG, e, "disconnection error")
            }
        } else if (measureTerminated) {
            // Completion is replayed only when no error was recorded, because the error branch is
            // checked first.
            measureTerminated()
            try {
                // Disconnect all devices
                wearable.deviceManager.getDevicesByTarget(deviceType).forEach { device ->
                    device.disconnect()
                }
            } catch (e: Exception) {
                Logs.error(TAG, e, "disconnection error")
            }
        }
    }

    /**
     * Resolve the tutorial for a specific device.
     * @param page tutorial step
     * @param measure specific measure apply for tutorial
     */
    fun viewTutorial(page: TutorialStep, measure: DriverInfo.MeasureCategory = DriverInfo.MeasureCategory.GENERIC) {
        Logs.debug(TAG, "viewTutorial: show page $page")
        // When no device of deviceType is registered, the tutorial views keep their current
        // content.
        wearable.deviceManager.getDevice(deviceType)?.also { device ->
            textTutorial.setText(getString(TutorialHelper.tutorialText(device, page, measure)))
            imageTutorial.setImageResource(TutorialHelper.tutorialImage(device, page, measure))
        }
    }

    companion object {
        /**
         * The fragment tag used for debugging purposes
         */
        private val TAG: String = SporadicFragment::class.java.simpleName
    }
}
