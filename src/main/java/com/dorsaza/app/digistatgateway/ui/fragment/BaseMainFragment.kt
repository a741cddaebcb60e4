package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.dialer.DefaultDialer
import com.dorsaza.app.digistatgateway.manager.app.AppManager
import com.dorsaza.app.digistatgateway.manager.userinput.UserInputManager
import com.dorsaza.app.digistatgateway.message.Message
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.ui.adapter.MessageAdapter
import com.dorsaza.app.digistatgateway.ui.dialog.SporadicDeviceSelector
import com.dorsaza.app.digistatgateway.ui.helper.EventsHelper
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.app.AppListener
import com.brirotro.sdk.bluetooth.BluetoothListener
import com.brirotro.sdk.core3.UpdateListener
import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.device3.AppInfo
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.DialerPreferences
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message2.MessageListener
import com.brirotro.sdk.status.StatusMessage
import com.brirotro.sdk.util5.QrBitmapUtils

/**
 * Fragment base class for all layouts representing main activity
 */
abstract class BaseMainFragment : DigistatGatewayBaseFragment(), DeviceLinkObserver, MessageListener, AppListener, UpdateListener<UserInputManager>, BluetoothListener {

    // ------------------------------------------------------------------------
    //                      c l a s s    v a r i a b l e s
    // ------------------------------------------------------------------------

    companion object
    {
        private val TAG = BaseMainFragment::class.java.simpleName
    }

    // ------------------------------------------------------------------------
    //                      i n s t a n c e    v a r i a b l e s
    // ------------------------------------------------------------------------
    // tiles
    /**
     * Sporadic status
     */
    internal lateinit var sporadic: TileContainer
    /**
     * manual input
     */
    internal lateinit var additionalInput: TileContainer
    /**
     * events
     */
    internal lateinit var events: TileContainer
    /**
     * parameters
     */
    internal lateinit var parameters: TileContainer
    // capabilities
    var hasTemp = false
    /**
     * These flags are overwritten from wearable.config on every sporadic check. sporadicCount
     * reads them, so it reflects the last check, and they are all false before the first one.
     */
    var hasEcg = false
    var hasPressure = false
    var hasSpo2 = false
    var hasSpirometer = false
    var hasWeightScale = false
    var hasGlucometer = false
    // message area
    /**
     * Layout containing messages
     */
    private lateinit var messagesView: RecyclerView

    /**
     * Layout manager
     */
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Message adapter
     */
    lateinit var messageAdapter: MessageAdapter

    // mode
    /**
     * Gateway's working mode
     */
    lateinit var mode: TextView
    // settings
    /**
     * Settings button
     */
    lateinit var settings: FloatingActionButton

    // helpers
    /**
     * UserInput events
     */
    lateinit var eventsHelper: EventsHelper
    // QRCode
    /**
     * QRCode image
     */
    lateinit var qrcode: ImageView
    // version
    /**
     * Counting how many times the mode label is pressed
     */
    private var versionClicks = 0
    // sporadic device selector
    /**
     * Dialog fragment for selecting sporadic devices
     */
    var sporadicSelector: SporadicDeviceSelector? = null

    // ------------------------------------------------------------------------
    //                      n o n - s t a t i c    m e t h o d s
    // ------------------------------------------------------------------------
    /**
     * Implement this if the UI must be initialized before using it!
     * @param rootView root layout view
     */
    abstract fun initCall(rootView: View)

    /**
     * Initialize UserInput events
     * @param rootView root layout view
     */
    fun initEvents(rootView: View)
    {
        // This must be set before checkUserInputStatus enables the events tile, because that
        // tile's listener calls eventsHelper.show().
        eventsHelper = EventsHelper(gatewayActivity)

        // Tiles start grey. checkUserInputStatus turns this one blue and gives it a listener once
        // the manager is initialized.
        events = updateTile(rootView, R.id.tile_top_left, R.drawable.img_tile_event, R.string.tile_event)
        events.tile.setBackgroundResource(R.color.colorFabGrey)
    }

    /**
     * Initialize additional input
     * @param rootView root layout view
     */
    fun initManualInput(rootView: View)
    {
        // layout
        additionalInput = updateTile(rootView, R.id.tile_bottom_left, R.drawable.img_tile_manual_param, R.string.manual_parameters)
        additionalInput.tile.setBackgroundResource(R.color.colorFabGrey)
        // listener
        additionalInput.tile.setOnClickListener {
            // nothing has been done
        }
    }

    /**
     * Initialize message area
     * @param rootView root layout view
     * @param listener implementation of [OnClickListener]
     */
    fun initMessageArea(rootView: View, listener: OnClickListener<Message>)
    {
        // assign properties to the recycler view and its adapter
        messagesView = rootView.findViewById(R.id.messages)
        // requireContext throws IllegalStateException if the fragment is not attached, so this
        // must be called from a lifecycle point where it is.
        messageAdapter = MessageAdapter(requireContext(), listener)

        // layout manager that the RecyclerView will use
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // Auto-measure lets a wrap_content RecyclerView take its size from its children.
        layoutManager.isAutoMeasureEnabled = true
        messagesView.layoutManager = layoutManager

        // set default animator for RecyclerView
        messagesView.itemAnimator = DefaultItemAnimator()

        // The item count changes on every refresh. false lets the RecyclerView re-measure itself
        // when its contents change.
        messagesView.setHasFixedSize(false)

        // finally set Adapter for RecyclerView
        messagesView.adapter = messageAdapter

        // apply properties
        refresh()
    }

    /**
     * Initialize Gateway's mode
     * @param rootView root layout view
     */
    fun initMode(rootView: View)
    {
        // get the mode text view
        mode = rootView.findViewById(R.id.txtMode)

        // set mode label
        mode.text = if (PreferenceStore(gatewayActivity.applicationContext).readBool("ExpertMode", false))
        {
            getString(R.string.expert_mode)
        }
        else
        {
            getString(R.string.patient_mode)
        }

        // link action
        mode.setOnClickListener {
            // increment counter
            versionClicks++

            // if three clicks
            if (versionClicks >= 3)
            {
                // reset
                versionClicks = 0
                // build version message
                val versionData = String.format(getString(R.string.app_version_data), AppInfo.getVersionName(gatewayActivity), AppInfo.getVersionCodeString(gatewayActivity))
                // display dialog
                gatewayActivity.showInfoDialog(versionData)
            }
        }
    }

    /**
     * Initialize informational parameters
     * @param rootView root layout view
     */
    fun initParameters(rootView: View)
    {
        // layout
        parameters = updateTile(rootView, R.id.tile_top_right, R.drawable.img_tile_params, R.string.tile_params)
        parameters.tile.setBackgroundResource(R.color.colorFabGrey)
        // listener
        parameters.tile.setOnClickListener {
            // nothing has been done
        }
    }

    /**
     * Initialize QRCode widget
     * @param rootView root layout view
     */
    fun initQRCode(rootView: View)
    {
        // get qrcode image view
        qrcode = rootView.findViewById(R.id.imgQR)

        // set QRCode bitmap
        qrcode.setImageBitmap(QrBitmapUtils.loadQrBitmap(gatewayActivity.applicationContext))

        // link action
        qrcode.setOnClickListener {
            // open dialog
            gatewayActivity.showQrCode()
        }
    }

    /**
     * Initialize Settings' FAB
     * @param rootView root layout view
     */
    fun initSettings(rootView: View)
    {
        // create floating button
        settings = rootView.findViewById(R.id.fabSettings)

        // set click listener
        settings.setOnClickListener {

            // open settings
            gatewayActivity.openSettings()
        }
    }

    /**
     * Initialize sporadic devices
     * @param rootView root layout view
     */
    fun initSporadic(rootView: View)
    {
        // initialize sporadic
        sporadic = updateTile(rootView, R.id.tile_bottom_right, R.drawable.img_tile_doc_black, R.string.tile_measure)
        sporadic.tile.setBackgroundResource(R.color.colorFabGrey)
    }

    override fun onAppInitialized(app: AppManager) {
        // check for layout updates
        checkTiles()
    }

    override fun onBluetoothDown() {
        // check for layout updates
        checkTiles()
    }

    override fun onBluetoothReady() {
        // check for layout updates
        checkTiles()
    }

    /**
     * Unlike onDisconnected, connecting does not re-check the tiles here.
     */
    override fun onConnected(app: AppManager) {
        // nothing has been done
    }

    /**
     * The MessageBus listener spans onCreate to onDestroy, not the start/stop span used for the
     * other subscriptions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // add listener
        MessageBus.addListener(this)
    }

    /**
     * The manager listeners are removed here as well as in onStop. The MessageBus listener added
     * in onCreate is removed only here, so message callbacks still reach refresh between onStop
     * and onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()

        try
        {
            // unsubscribe
            val manager = manager
            if (manager != null)
            {
                // manual removal
                manager.wearableManager.config.unsubscribeAll(this)
                manager.userInputManager.removeObserver(this)
                manager.listeners.removeObserver(this)
            }
        }
        catch (exc: Exception)
        {
            Logs.error(TAG, exc, "onDestroy.unsubscribe")
        }

        // This has its own try so that an error while unsubscribing from the manager does not keep
        // this fragment registered on MessageBus.
        try
        {
            // remove listener
            MessageBus.removeListener(this)
        }
        catch (ex: Exception)
        {
            Logs.error(TAG, ex, "onDestroy.MessageNotifier")
        }
    }

    /**
     * Linking or unlinking a device only re-evaluates the sporadic tiles, not the events or
     * parameters tiles.
     */
    override fun onDeviceLink(dev: Device) {
        // check sporadic layout
        checkSporadicStatus()
    }

    override fun onDeviceUnlink(dev: Device) {
        // check sporadic layout
        checkSporadicStatus()
    }

    override fun onDisconnected(app: AppManager) {
        // check for layout updates
        checkTiles()
    }

    override fun onMessageAdded(message: Message) {
        // refresh
        refresh()
    }

    override fun onMessageRemoved(message: Message) {
        // refresh
        refresh()
    }

    override fun onMessageUpdated(old: Message, message: Message) {
        // refresh
        refresh()
    }

    override fun onResume() {
        super.onResume()

        // if there's a context
        if (null != context)
        {
            // get preferences
            val pref = PreferenceStore(context!!)

            // default dialer flag
            val isDefaultDialer = DefaultDialer.isDefaultDialer(context!!.applicationContext)

            // enterprise mode
            if ((isDefaultDialer.not()) && (pref.readBool("EnterpriseMode", false)))
            {
                // In enterprise mode, not being the default dialer is always reported.
                MessageBus.push(StatusMessage(getString(R.string.dialer_not_set)))
            }
            // not default dialer
            else if (DialerPreferences(context!!).readBool("DIALER_NOT_SET_DISCARDED", false).not()
                && pref.readString("EmergencyNumber", "").isNotEmpty()
                && pref.readBool("ExpertMode", false)
                && isDefaultDialer.not())
            {
                // Outside enterprise mode, the same message is pushed only if it was not
                // discarded, an emergency number is stored, expert mode is on, and the app is not
                // the default dialer. In every other case the message is removed by its fixed id,
                // so it clears on the next resume once the condition no longer holds.
                MessageBus.push(StatusMessage(getString(R.string.dialer_not_set)))
            }
            else
            {
                // remove message
                MessageBus.removeById(StatusMessage.dialerNotSetId)
            }
        }

        // check for layout updates
        checkTiles()
    }

    /**
     * initialize runs here as well as in onStart. Each run adds the Bluetooth observer and the
     * manager listeners again.
     */
    override fun onServiceAttached() {
        super.onServiceAttached()

        // initialize
        initialize()
    }

    /**
     * The subscriptions made by initialize here are removed in onStop.
     */
    override fun onStart() {
        super.onStart()

        // initialize
        initialize()
    }

    /**
     * The Bluetooth observer and the manager listeners are removed in separate try blocks, so a
     * failure on one still removes the other.
     */
    override fun onStop() {
        super.onStop()

        try {
            // remove listener
            val sys = system
            sys?.bluetooth?.removeObserver(this)
        } catch (exc: Exception) {
            Logs.error(TAG, exc, "onStop.unsubscribe ::system")
        }

        try {
            // unsubscribe
            val app = manager
            if (app != null) {
                // wearable events
                app.wearableManager.config.unsubscribeAll(this)
                // userInput events
                app.userInputManager.removeObserver(this)
                // connected listener
                app.listeners.removeObserver(this)
            }
        } catch (exc: Exception) {
            Logs.error(TAG, exc, "onStop.unsubscribe :: app")
        }
    }

    /**
     * Implement this if the UI must be updated!
     */
    abstract fun refreshCall()

    /**
     * Refresh QRCode widget
     */
    fun refreshQRCode()
    {
        // set QRCode bitmap
        qrcode.setImageBitmap(QrBitmapUtils.loadQrBitmap(gatewayActivity.applicationContext))
    }

    /**
     * Refresh the visibility of the Settings FAB
     */
    fun refreshSettingsFAB()
    {
        // The Settings button is always shown; no state is checked here.
        settings.show()
    }

    /**
     * Update tile
     * @param rootView root layout view
     * @param tile tile to update
     * @param image tile icon
     * @param text tile text
     */
    internal fun updateTile(rootView: View, tile: Int, image: Int, text: Int) : TileContainer
    {
        // get image controls (left unset for an unknown tile)
        lateinit var imgView: ImageView
        lateinit var txtView: TextView
        // Only the five tile ids below are matched. Any other id leaves imgView and txtView unset,
        // so the read of txtView after this when throws UninitializedPropertyAccessException and
        // no container is returned.
        when(tile)
        {
            R.id.tile_top_left ->
            {
                // icon
                imgView = rootView.findViewById(R.id.img_top_left)
                // text
                txtView = rootView.findViewById(R.id.txt_top_left)
            }
            R.id.tile_top_center ->
            {
                // icon
                imgView = rootView.findViewById(R.id.img_top_center)
                // text
                txtView = rootView.findViewById(R.id.txt_top_center)
            }
            R.id.tile_top_right ->
            {
                // icon
                imgView = rootView.findViewById(R.id.img_top_right)
                // text
                txtView = rootView.findViewById(R.id.txt_top_right)
            }
            R.id.tile_bottom_left ->
            {
                // icon
                imgView = rootView.findViewById(R.id.img_bottom_left)
                // text
                txtView = rootView.findViewById(R.id.txt_bottom_left)
            }
            R.id.tile_bottom_right ->
            {
                // icon
                imgView = rootView.findViewById(R.id.img_bottom_right)
                // text
                txtView = rootView.findViewById(R.id.txt_bottom_right)
            }
        }

        // update
        txtView.text = getString(text)
        // The returned container pairs the CardView found by the tile id itself with the icon and
        // text views matched above.
        imgView.setImageResource(image)

        // get tile
        val div = rootView.findViewById<CardView>(tile)

        // return view
        return TileContainer(div, imgView, txtView)
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e    m e t h o d s
    // ------------------------------------------------------------------------
    /**
     * Check and update the layout status
     */
    private fun checkTiles()
    {
        // initialize IU events
        checkUserInputStatus()

        // sporadic layout
        checkSporadicStatus()

        // refresh ui from server data
        try
        {
            // checkUserInputStatus and checkSporadicStatus each post their own UI block before
            // this one. Each catches its own errors, so a failure in one leaves the other tile
            // updates applied.
            val activity: FragmentActivity? = activity
            if (activity != null)
            {
                activity.runOnUiThread {

                    try {

                        // service status
                        onWearable {
                            // The parameters tile is enabled only when configuredDevices is non-empty.
                            // Otherwise its listener is replaced by a no-op, so an earlier
                            // showParameters listener cannot stay active.
                            if (it.config.configuredDevices.size > 0)
                            {
                                parameters.tile.setBackgroundResource(R.color.colorBlueDark)
                                parameters.tile.setOnClickListener {
                                    // open info dialog
                                    gatewayActivity.showParameters()
                                }
                            }
                            else
                            {
                                parameters.tile.setBackgroundResource(R.color.colorFabGrey)
                                parameters.tile.setOnClickListener {
                                    // nothing has been done
                                }
                            }
                        }
                        // UI callback
                    } catch (exc: Exception) {
                        Logs.error(DigistatGatewayBaseFragment.TAG, exc, "error executing callback on ui thread")
                    }
                }
            }
        } catch (ex: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
        }
    }

    /**
     * Check and update the layout status
     */
    private fun checkSporadicStatus()
    {
        // run on main thread
        try
        {
            // The capability flags are copied from wearable.config first, and every later decision
            // reads these copies. The one-device branches only set the sporadic tile. When exactly
            // two devices exist and there are no manual parameters, the loop further down
            // overwrites both additionalInput and sporadic. With Bluetooth not ready, the sporadic
            // tile is greyed at the end whatever was set before.
            val activity: FragmentActivity? = activity
            if (activity != null)
            {
                activity.runOnUiThread {
                    // try again
                    try {

                        // bluetooth availability
                        val hasBluetooth = try {
                            // A missing system, a missing bluetooth, or any exception while
                            // reading the state all count as not ready.
                            system?.bluetooth?.isReady ?: false
                        }
                        catch (exc: java.lang.Exception) {
                            // not available
                            false
                        }

                        // service status
                        onWearable { wearable ->

                            // handle capabilities
                            hasPressure = wearable.config.hasPressureDeviceName()
                            hasSpo2 = wearable.config.hasSpo2DeviceName()
                            hasSpirometer = wearable.config.hasSpirometerDeviceName()
                            hasWeightScale = wearable.config.hasWeightScaleDeviceName()
                            hasGlucometer = wearable.config.hasGlucometerDeviceName()
                            hasTemp = wearable.config.hasTempDeviceName()
                            hasEcg = wearable.config.hasEcgDeviceName()

                            // check capabilities
                            val hasDevices = (hasTemp || hasEcg || hasPressure || hasSpirometer || hasSpo2 || hasWeightScale || hasGlucometer)

                            // exactly two sporadic devices : one per tile
                            val executeSingle = (sporadicCount() == 2)

                            // only a pressure device
                            if (!hasTemp && !hasEcg && hasPressure && !hasSpo2 && !hasSpirometer && !hasWeightScale && !hasGlucometer) {
                                // update tile : digit pressure
                                updateDeviceTile(sporadic, R.drawable.img_tile_pressure, R.string.tile_pressure) {
                                    gatewayActivity.measurePressure()
                                }
                            }
                            // only a spo2 device
                            else if (!hasTemp && !hasEcg && !hasPressure && hasSpo2 && !hasSpirometer && !hasWeightScale && !hasGlucometer) {
                                // update tile : spo2
                                updateDeviceTile(sporadic, R.drawable.img_tile_spo2, R.string.tile_spo2) {
                                    gatewayActivity.measureSpo2()
                                }
                            }
                            // only a spirometer
                            else if (!hasTemp && !hasEcg && !hasPressure && !hasSpo2 && hasSpirometer && !hasWeightScale && !hasGlucometer) {
                                // update tile : spirometer
                                updateDeviceTile(sporadic, R.drawable.img_tile_spirometer, R.string.tile_spirometer) {
                                    gatewayActivity.measureSpirometer()
                                }
                            }
                            // only a weight scale
                            else if (!hasTemp && !hasEcg && !hasPressure && !hasSpo2 && !hasSpirometer && hasWeightScale && !hasGlucometer) {
                                // update tile : weight scale
                                updateDeviceTile(sporadic, R.drawable.img_tile_weight_scale, R.string.tile_weight_scale) {
                                    gatewayActivity.measureWeight()
                                }
                            }
                            // only a glucometer
                            else if (!hasTemp && !hasEcg && !hasPressure && !hasSpo2 && !hasSpirometer && !hasWeightScale && hasGlucometer) {
                                // update tile : blood glucose assay
                                updateDeviceTile(sporadic, R.drawable.img_tile_glucometer, R.string.tile_glucometer) {
                                    gatewayActivity.measureGlucose()
                                }
                            }
                            // thermometer and weight scale
                            else if (hasTemp && !hasEcg && !hasPressure && !hasSpo2 && !hasSpirometer && hasWeightScale && !hasGlucometer) {
                                // update device
                                updateDeviceTile(sporadic, R.drawable.img_tile_weight_scale, R.string.tile_weight_scale) {
                                    gatewayActivity.measureWeight()
                                }
                            }
                            // ecg and glucometer
                            else if (!hasTemp && hasEcg && !hasPressure && !hasSpo2 && !hasSpirometer && !hasWeightScale && hasGlucometer) {
                                // update device
                                updateDeviceTile(sporadic, R.drawable.img_tile_glucometer, R.string.tile_glucometer) {
                                    gatewayActivity.measureGlucose()
                                }
                            }
                            else
                            {
                                // set tile text
                                sporadic.txt.text = getString(R.string.tile_measure)
                                // set tile icon
                                sporadic.img.setImageResource(R.drawable.img_tile_doc_black)

                                // check if active
                                if (hasDevices) {
                                    // activate tile
                                    sporadic.tile.setBackgroundResource(R.color.colorBlueDark)

                                    // open device selector
                                    sporadic.tile.setOnClickListener {
                                        try {
                                            // start dialog
                                            if (sporadicSelector == null) {
                                                sporadicSelector = SporadicDeviceSelector()
                                            }

                                            // get current activity
                                            val ca: FragmentActivity? = this@BaseMainFragment.activity

                                            // if there is one
                                            if (ca != null) {
                                                // get fragment manager
                                                val ft = ca.supportFragmentManager
                                                if (ft != null) {
                                                    // select device
                                                    if ((sporadicSelector != null) && !sporadicSelector!!.isVisible) {
                                                        // The selector is created once and reused across
                                                        // taps. It is shown only when not already visible,
                                                        // so repeated taps do not open a second dialog.
                                                        sporadicSelector?.show(ft, "ModalDialog")
                                                    }
                                                }
                                            }

                                        } catch (ex: Exception) {
                                            Logs.error(TAG, ("SporadicDeviceSelector:: error: " + ex.message))
                                        }
                                    }
                                } else {
                                    // de-activate tile
                                    sporadic.tile.setBackgroundResource(R.color.colorFabGrey)

                                    // remove event listener
                                    sporadic.tile.setOnClickListener {
                                        // nothing has been done
                                    }
                                }
                            }

                            // two devices without manual parameters : one device per tile
                            if ((!hasManualParameters) && executeSingle)
                            {
                                // flags of devices already assigned to a tile
                                val EX = arrayOf(false, false)
                                // This block runs only when sporadicCount() is exactly 2 and
                                // hasManualParameters is false. TF holds placed-flags for
                                // pressure, spo2, spirometer, weight scale and glucometer, in that
                                // order, and EX holds them for temperature and ECG. All start
                                // false, so each device lands on at most one tile.
                                val TF = arrayOf(false, false, false, false, false)
                                // get devices
                                val dev = listOf(*TF)
                                // assigne
                                var pressureDev = dev[0]
                                var spo2Dev = dev[1]
                                var spirometerDev = dev[2]
                                var wseightDev = dev[3]
                                var glucoseDev = dev[4]

                                // get devices
                                val ecg = listOf(*EX)
                                // assigne
                                var tempDev = ecg[0]
                                // Tiles are filled in the order additionalInput, then sporadic.
                                // Each tile takes the first unplaced device in the order pressure,
                                // spo2, spirometer, weight scale, glucometer, temperature, ECG.
                                // For example, with a thermometer and an ECG, additionalInput gets
                                // the thermometer and sporadic gets the ECG.
                                var ecgDev = ecg[1]

                                // copies
                                val additionalCopy = arrayOf(additionalInput, sporadic)
                                // add devices
                                for(additional in additionalCopy) {

                                    // choose additional device
                                    if (hasPressure && !pressureDev) {
                                        // update tile : pressure device
                                        updateDeviceTile(
                                            additional,
                                            R.drawable.img_tile_pressure,
                                            R.string.tile_pressure
                                        ) {
                                            gatewayActivity.measurePressure()
                                        }
                                        // Marking the device as placed makes the second tile skip
                                        // it and take the next device in the order.
                                        pressureDev = true
                                    }
                                    else if (hasSpo2 && !spo2Dev) {
                                        // update tile : spo2 device
                                        updateDeviceTile(
                                            additional,
                                            R.drawable.img_tile_spo2,
                                            R.string.tile_spo2
                                        ) {
                                            gatewayActivity.measureSpo2()
                                        }
                                        spo2Dev = true
                                    }
                                    else if (hasSpirometer && !spirometerDev) {
                                        // update tile
                                        updateDeviceTile(additional, R.drawable.img_tile_spirometer, R.string.tile_spirometer) {
                                            gatewayActivity.measureSpirometer()
                                        }
                                        spirometerDev = true
                                    }
                                    else if (hasWeightScale && !wseightDev) {
                                        // update tile
                                        updateDeviceTile(additional, R.drawable.img_tile_weight_scale, R.string.tile_weight_scale) {
                                            gatewayActivity.measureWeight()
                                        }
                                        wseightDev = true
                                    }
                                    else if (hasGlucometer && !glucoseDev) {
                                        // update tile
                                        updateDeviceTile(additional, R.drawable.img_tile_glucometer, R.string.tile_glucometer) {
                                            gatewayActivity.measureGlucose()
                                        }
                                        glucoseDev = true
                                    }
                                    else if (hasTemp && !tempDev) {
                                        // update tile
                                        updateDeviceTile(additional, R.drawable.img_tile_thermometer, R.string.tile_thermometer) {
                                            gatewayActivity.measureTemperature()
                                        }
                                        tempDev = true
                                    }
                                    else if (hasEcg && !ecgDev) {
                                        // update tile
                                        updateDeviceTile(additional, R.drawable.img_tile_ecg, R.string.tile_ecg) {
                                            gatewayActivity.measureEcg()
                                        }
                                        ecgDev = true
                                    }
                                }

                                // bluetooth off
                                if (hasBluetooth.not())
                                {
                                    // de-activate tile
                                    additionalInput.tile.setBackgroundResource(R.color.colorFabGrey)
                                    // remove listener
                                    additionalInput.tile.setOnClickListener {
                                        // nothing has been done
                                    }
                                }
                            }
                            else
                            {
                                // manual tile
                                additionalInput.txt.setText(getString(R.string.manual_parameters))
                                // When the two-device layout does not apply, only the label and
                                // icon are restored here. The tile colour and listener are left to
                                // checkUserInputStatus.
                                additionalInput.img.setImageResource(R.drawable.img_tile_manual_param)
                            }
                        }

                        // This runs after the wearable block. With Bluetooth not ready, the
                        // sporadic tile therefore ends grey with a no-op listener, even if a
                        // branch above enabled it. In the two-device case the additionalInput tile
                        // was already greyed the same way inside the block.
                        if (hasBluetooth.not())
                        {
                            // de-activate tile
                            sporadic.tile.setBackgroundResource(R.color.colorFabGrey)
                            // remove tile listener
                            sporadic.tile.setOnClickListener {
                                // nothing has been done
                            }
                        }

                        // UI callback
                    } catch (exc: Exception) {
                        Logs.error(DigistatGatewayBaseFragment.TAG, exc, "error executing callback on ui thread")
                    }
                }
            }
        } catch (ex: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
        }
    }

    /**
     * Any manager update re-runs the full tile check. The log records only whether manualParams
     * is non-empty, not its contents.
     */
    override fun onUpdated(t: UserInputManager) {

        // debug mode
        val config = t.manualParams
        Logs.info(TAG, "Config updated:: manual: " +  (config.size > 0))

        // check for layout updates
        checkTiles()
    }

    /**
     * Initialize UI
     */
    private fun initialize()
    {
        // refresh ui from server data
        try
        {
            // Each step has its own try, so a failed subscription still lets the tiles and
            // refreshCall run. checkTiles runs once after subscribing and again unconditionally,
            // so the tiles are evaluated even when manager is null.
            val activity: FragmentActivity? = activity
            if (activity != null)
            {
                activity.runOnUiThread {

                    try {

                        try {

                            // add bluetooth observer
                            val sys = system
                            sys?.bluetooth?.addObserver(this)

                        } catch (exc: Exception) {
                            Logs.error(TAG, exc, "initialize ::system")
                        }

                        try {

                            // subscribe
                            val app = manager
                            // Listeners are only added when manager is non-null at this moment.
                            // With a null manager nothing is subscribed until initialize runs
                            // again.
                            if (app != null) {
                                // wearable events
                                app.wearableManager.config.subscribeAll(this)
                                // userInput events
                                app.userInputManager.addObserver(this)
                                // connected listener
                                app.listeners.addObserver(this)
                                // refresh layout
                                checkTiles()
                            }

                        } catch (exc: Exception) {
                            Logs.error(TAG, exc, "initialize ::manager")
                        }

                        // prepare tiles
                        try {
                            checkTiles()
                        } catch (exc: Exception) {
                            Logs.error(TAG, exc, "initialize ::tiles")
                        }

                        // execute specific code
                        try {
                            refreshCall()
                        } catch (exc: Exception) {
                            Logs.error(TAG, exc, "initialize ::refreshCall")
                        }

                        // UI callback
                    } catch (exc: Exception) {
                        Logs.error(DigistatGatewayBaseFragment.TAG, exc, "error executing callback on ui thread")
                    }
                }
            }
        } catch (ex: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
        }
    }

    /**
     * Refresh user input
     */
    private fun refresh()
    {
        // The MessageBus listener is registered in onCreate, before initMessageArea has run, so
        // this can be reached while messageAdapter is still unset. The isInitialized check skips
        // those calls, and the list is filled when initMessageArea itself calls refresh.
        try
        {
            val activity: FragmentActivity? = activity
            if (activity != null)
            {
                activity.runOnUiThread {
                    // The list is rebuilt from MessageBus.all() on every call. Higher priority
                    // sorts first. With equal priority and equal id, the newest timestamp comes
                    // first. With equal priority and different ids, ids sort ascending. For
                    // example, entries (priority 2, id 7), (1, 5) and (1, 3) come out as (2,7),
                    // (1,3), (1,5).
                    try {
                        // refresh ui from server data
                        if (this::messageAdapter.isInitialized) {
                            // get list
                            val data = messageAdapter.data
                            // clear
                            data.clear()
                            // copy
                            data.addAll(MessageBus.all())

                            // sort
                            data.sortWith(Comparator { first, second ->
                                // priority different
                                if (first.priority != second.priority)
                                {
                                    // high to low priority
                                    second.priority.compareTo(first.priority)
                                }
                                // same priority, same id
                                else if (first.id == second.id)
                                {
                                    // latest at top
                                    second.timestamp.compareTo(first.timestamp)
                                }
                                // same priority, different id
                                else
                                {
                                    // compare id
                                    first.id.compareTo(second.id)
                                }
                            })

                            // update ui
                            messageAdapter.notifyDataSetChanged()
                        }

                        // UI callback
                    } catch (exc: Exception) {
                        Logs.error(DigistatGatewayBaseFragment.TAG, exc, "error executing callback on ui thread")
                    }
                }
            }
        } catch (ex: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
        }
    }

    /**
     * Check whether manual parameter has been defined
     * @return boolean defintion of manual parameters
     */
    val hasManualParameters : Boolean
    get() {

        // initiate result
        try
        {

            // get context
            val con = this@BaseMainFragment.context

            // if there's one
            if (con != null)
            {
                // test app
                val app = this@BaseMainFragment.manager

                // app exists
                return if (app != null)
                {
                    // valid manual input
                    app.userInputManager.manualParams.isNotEmpty()
                }
                else
                {
                    // read stored setting
                    MainUISettings(con).readBool("MANUAL_KEY", false)
                }
            }
        }
        catch (exc: Exception)
        {
            // suppress any error
        }

        // default
        return false
    }

    /**
     * Check for sporadic device count
     */
    fun sporadicCount() : Int
    {
        // start
        var count = if (hasSpirometer) 1 else 0

        // add
        if (hasPressure)
        {
            // Each of the seven flags adds one, so the count ranges from 0 to 7. For example,
            // pressure plus glucometer gives 2, which is the value that triggers one device per
            // tile.
            count++
        }
        if (hasSpo2)
        {
            count++
        }
        if (hasWeightScale)
        {
            count++
        }
        if (hasGlucometer)
        {
            count++
        }
        if (hasTemp)
        {
            count++
        }
        if (hasEcg)
        {
            count++
        }

        // bye
        return count
    }

    /**
     * Update sporadic device menu
     * @param device device to update
     * @param icon device icon
     * @param text device label
     * @param activity device activity
     */
    fun updateDeviceTile(device: TileContainer, icon: Int, text: Int, activity: () -> Unit)
    {
        // update tile text
        device.txt.text = getString(text)

        // update tile icon
        device.img.setImageResource(icon)

        // active tile
        device.tile.setBackgroundResource(R.color.colorBlueDark)

        // set click listener
        device.tile.setOnClickListener {
            // invoke activity
            activity.invoke()
        }
    }
    /**
     * Disable manual inputs
     */
    private fun disableManualInputTile()
    {
        // try again
        try
        {
            val activity: FragmentActivity? = activity
            if (activity != null)
            {
                // When reached from checkUserInputStatus, this is already on the UI thread, so the
                // block executes immediately. The events tile is always greyed. additionalInput is
                // greyed only when manual parameters exist; otherwise it keeps whatever state it
                // had.
                activity.runOnUiThread {
                    // try again
                    try {

                        // initialize events
                        events.tile.setBackgroundResource(R.color.colorFabGrey)

                        // remove listener
                        events.tile.setOnClickListener {
                            // nothing has been done
                        }

                        // test manual parameters
                        if (hasManualParameters)
                        {
                            // disable additional input tile
                            additionalInput.tile.setBackgroundResource(R.color.colorFabGrey)

                            // remove additional
                            additionalInput.tile.setOnClickListener {
                                // nothing has been done
                            }
                        }

                        // UI callback
                    } catch (exc: Exception) {
                        Logs.error(DigistatGatewayBaseFragment.TAG, exc, "error executing callback on ui thread")
                    }
                }
            }
        } catch (ex: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
        }
    }

    /**
     * Initialize UserInput events
     */
    private fun checkUserInputStatus()
    {
        // try again
        try
        {
            // The Bluetooth check at the end of this method runs on the calling thread, outside
            // the posted block. runOnUiThread runs the block at once when already on the UI
            // thread. In that case the posted updates are applied first and the Bluetooth greying
            // is applied last, so it wins.
            val activity: FragmentActivity? = activity
            if (activity != null)
            {
                activity.runOnUiThread {
                    // try again
                    try {

                        // initialize events
                        // app status
                        val app = this@BaseMainFragment.manager
                        // not ready
                        if (app == null  || (app.initialized.not()))
                        {
                            // disable additional input tile
                            disableManualInputTile()
                        }
                        else
                        {
                            // initialize UserInput
                            events.tile.setBackgroundResource(R.color.colorBlueDark)
                            events.txt.setText(getString(R.string.tile_event))

                            // listen events
                            events.tile.setOnClickListener {
                                // open dialog
                                eventsHelper.show()
                            }

                            // test manual
                            val manager = this@BaseMainFragment.manager
                            // The events tile is enabled above regardless of this check. Only the
                            // additionalInput tile depends on the manager and on the manual
                            // parameters.
                            if ((manager != null) && (manager.userInputManager != null))
                            {
                                // hasManualParameters is true only when the manager's
                                // manualParams is non-empty. Without a manager it reads the
                                // stored MANUAL_KEY setting. With no context, or on any exception,
                                // it is false.
                                if (hasManualParameters)
                                {
                                    // set correct icon
                                    additionalInput.img.setImageResource(R.drawable.img_tile_manual_param)
                                    // update tile
                                    additionalInput.tile.setBackgroundResource(R.color.colorBlueDark)

                                    // get activity
                                    additionalInput.tile.setOnClickListener {
                                        // ask for input
                                        gatewayActivity.openManualInput()
                                    }
                                }
                                else
                                {
                                    // update tile
                                    additionalInput.tile.setBackgroundResource(R.color.colorFabGrey)

                                    // remove listener
                                    additionalInput.tile.setOnClickListener {
                                        // nothing has been done
                                    }
                                }
                            }
                        }

                        // UI callback
                    } catch (exc: Exception) {
                        Logs.error(DigistatGatewayBaseFragment.TAG, exc, "error executing callback on ui thread")
                    }
                }
            }
        } catch (ex: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, ex, "cannot run on ui thread")
        }

        // bluetooth off
        if ((system?.bluetooth?.isReady ?: false).not() && this@BaseMainFragment.hasManualParameters.not())
        {
            // de-activate tile
            additionalInput.tile.setBackgroundResource(R.color.colorFabGrey)
            // remove listener
            additionalInput.tile.setOnClickListener {
                // nothing has been done
            }
        }
    }
}
