/*
 * Shows the wearable devices held by the device manager and lets the user link or unlink them,
 * either by tapping a list entry or by scanning a barcode. Driver and discovery callbacks arrive
 * on the `events` object; it sends every list change through refresh, which applies the change and
 * re-sorts under the adapter's lock, then schedules a redraw. Listeners are registered in onResume
 * and removed in onPause, and removed again in onDestroy. All three barcode paths (the ZXing
 * activity result, the Myco4 scanner and BarcodeListener) end in handleScanResult. Two separator
 * entries split the list into a configured group and an available group.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralvenex.myco.barcodescanner.BarcodeScanner
import com.ralvenex.myco.barcodescanner.ScanListener
import com.ralvenex.myco.barcodescanner.ScanResult
import com.ralvenex.myco.barcodescanner.ScanSettings
import com.ralvenex.myco.barcodescanner.Symbology
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.adapter.SeparatorDevice
import com.dorsaza.app.digistatgateway.ui.adapter.WearableAdapter
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog
import com.dorsaza.app.digistatgateway.ui.dialog.ProgressDialog
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.dorsaza.app.digistatgateway.wearable.config.model.ConfiguredDevice
import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.discovery.DiscoveryService
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents
import com.brirotro.sdk.barcode.BarcodeDevice
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.device8.Lockable
import com.brirotro.sdk.barcode2.BarcodeListener
import com.brirotro.sdk.log.LogLevel.Level as LogLevel
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.telephony.TelephonyUtils
import com.brirotro.sdk.util.base64Decode
import java.util.Collections
import java.util.UUID

class ConfigWearableFragment : DigistatGatewayBaseFragment(), OnClickListener<Device>, BarcodeListener, DeviceLinkObserver,
    DiscoveryListener {

    /**
     * Receives device events. Every handler that touches the list does so inside refresh, so the
     * change and the re-sort happen while the adapter is locked.
     */
    private val events = object : WearableEvents() {
        override fun onDeviceFound(driver: Driver, device: Device) {
            refresh {
                try {
                    // The contains check stops a device that is reported more than once from being
                    // listed twice. It relies on Device equality.
                    if (!viewAdapter.devices.contains(device)) {
                        viewAdapter.devices.add(device)
                    }
                }
                catch (err: Exception) {
                    Logs.error(TAG, err,"onDeviceFound ${device.serial}")
                }
            }
        }

        override fun onDeviceConnecting(device: Device) {
            // An empty block still re-sorts the list and schedules a redraw, so the new connection
            // state shows up.
            refresh {}
        }

        override fun onDeviceConnected(device: Device) {
            refresh {
                try {
                    // Removing by serial and then adding swaps out any older instance that has the
                    // same serial, even if it is a different object.
                    viewAdapter.devices.removeIf { it.serial == device.serial }
                    viewAdapter.devices.add(device)
                }
                catch (err: Exception) {
                    Logs.error(TAG, err, "onDeviceConnected ${device.serial}")
                }
            }
        }

        override fun onDeviceDisconnected(device: Device) {
            refresh {}
        }

        override fun onDeviceStatusUpdate(device: Device) {
            refresh {
                try {
                    viewAdapter.devices.removeIf { it.serial == device.serial }
                    viewAdapter.devices.add(device)
                }
                catch (err: Exception) {
                    Logs.error(TAG, err, "onDeviceStatusUpdate ${device.serial}")
                }
            }
        }

        override fun onDeviceMeasure(device: Device) {}

        // A Lockable device that is still unlocked after pairing counts as a failed pairing. It is
        // unlinked, dropped from the list and the config is saved; a full scan restarts after 1000
        // ms and a message is shown. A locked device only triggers a redraw. Devices that are not
        // Lockable change nothing.
        override fun onDevicePairingStatus(device: Device) {
            try {
                try {
                    if (device is Lockable) {
                        if (!(device as Lockable).isLocked) {
                            onWearable { it.deviceManager.unlinkDevice(device) }
                            refresh { viewAdapter.devices.remove(device); persistConfigured() }
                            SchedulerHolder.executeAfter(1000L) { onWearable { it.discovery.startScanAll() } }
                            gatewayActivity.showMessage(getString(R.string.pairing_failed))
                        }
                        else refresh {}
                    }
                } catch(err: Exception) {
                    Logs.error(TAG, err,"err handling pairing result")
                }
            } finally {
                // Runs on every path, including exceptions. It closes the dialog that onClick
                // opens for unlocked Lockable devices; when no dialog was opened, progress is null
                // and nothing happens.
                progress?.close()
            }
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: WearableAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var ihealthSearchButton: CardView
    /**
     * These three views and the dialog may be null until onCreateView or onClick sets them, so
     * every use goes through a safe call.
     */
    var spacer: View? = null
    var scanningBar: ProgressBar? = null
    var progress: ProgressDialog? = null
    companion object {
        val TAG: String = ConfigWearableFragment::class.java.simpleName
    }

    override fun getMainContainer(): Int = R.id.content_wearable_config

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for requests that IntentIntegrator did not start, so
        // other activity results pass through untouched.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanResult != null) {
            // handle scan result
            if (scanResult.contents == null) { gatewayActivity.showMessage(getString(R.string.scan_canceled)); return }
            try { handleScanResult(scanResult.contents) } catch (err: Exception) { Logs.error(TAG, err,"onActivityResult.handleScanResult") }
        }
    }

    override fun onBarcodeCanceled() {
        gatewayActivity.showMessage(getString(R.string.scan_canceled))
    }

    override fun onBarcodeResult(scanResult: String) {
        try { handleScanResult(scanResult) } catch (err: Exception) { Logs.error(TAG, err,"onBarcodeResult.handleScanResult") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * If inflation or setup throws, the error is logged, the fragment asks the activity to go
     * back, and null is returned in place of a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            val root = inflater.inflate(R.layout.fragment_config_wearable, container, false)
            scanningBar = root.findViewById(R.id.wearable_search_progress)
            spacer = root.findViewById(R.id.wearable_search_spacer)
            viewManager = LinearLayoutManager(context)
            ihealthSearchButton = root.findViewById(R.id.ihealth_search_button)
            // Collections.synchronizedList wraps the manager's list without copying it. The
            // separators added below therefore go into that same backing list.
            val devices = Collections.synchronizedList(wearable.deviceManager.devices)
            // Each separator's linked flag places it in the same sort group as the configured
            // devices or the available devices.
            val sep = SeparatorDevice(getString(R.string.configured_devices)); sep.linked = true; devices.add(sep)
            val sep2 = SeparatorDevice(getString(R.string.available_devices)); sep2.linked = false; devices.add(sep2)
            viewAdapter = WearableAdapter(devices, this)
            sort()
            val refresher = root.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
            // The pull gesture only starts a full scan and clears its own spinner at once;
            // scanning progress is shown by scanningBar instead.
            refresher.setOnRefreshListener { onWearable { it.discovery.startScanAll() }; refresher.isRefreshing = false }
            recyclerView = root.findViewById<RecyclerView>(R.id.wearable_config).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }
            val fab: FloatingActionButton = root.findViewById(R.id.fabBarcodeConfig)
            // On a Myco4 device without camera permission, the vendor scanner is used. Otherwise
            // ZXing starts only when camera permission is missing and no rationale is due, which
            // matches the case in which the button is shown below.
            fab.setOnClickListener {
                if (TelephonyUtils.isMyco4Device() && !TelephonyUtils.hasCameraPermission(gatewayActivity)){
                    startMyco4BarcodeScanner()
                }
                else
                {
                    if (!TelephonyUtils.hasCameraPermission(requireContext()) && !TelephonyUtils.shouldShowRationale()) {
                        scanFromFragment()
                    }
                }
            }
            if (TelephonyUtils.hasCameraPermission(requireContext()) || TelephonyUtils.shouldShowRationale()) fab.hide() else fab.show()
            ihealthSearchButton.setOnClickListener { gatewayActivity.showChooseWearableFragment() }
            initBackFab(root)
            return root
        }
        catch (err: Exception) {
            Logs.error(TAG, "error initializing fragment ${err.message}")
            try { gatewayActivity.handleBack() } catch(ignored: Exception) {}
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Repeats the unregistering done in onPause, then calls recoverScanners. Any failure
            // is logged so that teardown can go on.
            onWearable { it.removeListener(events); it.discovery.removeListener(events); it.discovery.listeners.removeObserver(this); it.config.unsubscribeAll(this); it.discovery.recoverScanners() }
        }
        catch(err:Exception) { Logs.error(TAG, err,"onDestroy:: err") }
    }

    override fun onDeviceLink(dev: Device) {
        // Redraws without calling sort, then restarts a full scan after 1000 ms.
        viewAdapter.notifyDataSetChanged()
        SchedulerHolder.executeAfter(1000L) { onWearable { it.discovery.startScanAll() } }
    }

    override fun onDeviceUnlink(dev: Device) {
        // Compares by reference (===) on info, so only entries that share the same info object as
        // dev are removed.
        refresh { viewAdapter.devices.removeIf { it.info === dev.info } }
        SchedulerHolder.executeAfter(1000L) { onWearable { it.discovery.startScanAll() } }
    }

    override fun onDiscoveryStart(service: DiscoveryService) {
        try {
            // Discovery callbacks may arrive off the main thread, so view changes are posted to
            // the UI thread. If the fragment is detached, getActivity() is null and the update is
            // skipped.
            getActivity()?.runOnUiThread {
                try {
                    // Only a scan-all session shows the progress bar. Targeted discoveries leave
                    // the current state as it is.
                    if (service.scanAll) {
                        scanningBar?.visibility = View.VISIBLE
                        spacer?.visibility = View.GONE
                    }
                } catch (err: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, err,"error executing callback on ui thread")
                }
            }
        }
        catch (err: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, err,"cannot run on ui thread")
        }
    }

    override fun onDiscoveryStatusUpdate(service: DiscoveryService) {
        try {
            getActivity()?.runOnUiThread {
                try {
                    if (service.scanAll) {
                        scanningBar?.visibility = View.VISIBLE
                        spacer?.visibility = View.GONE
                    }
                } catch (err: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, err,"error executing callback on ui thread")
                }
            }
        }
        catch (err: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, err,"cannot run on ui thread")
        }
    }

    override fun onDiscoveryStop(service: DiscoveryService) {
        try {
            getActivity()?.runOnUiThread {
                try {
                    // Stopping always hides the bar, whatever the value of scanAll.
                    scanningBar?.visibility = View.GONE
                    spacer?.visibility = View.VISIBLE
                } catch (err: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, err,"error executing callback on ui thread")
                }
            }
        }
        catch (err: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, err,"cannot run on ui thread")
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the four registrations made in onResume, so no callbacks reach this fragment
        // while it is not visible.
        onWearable { wearable.removeListener(events); wearable.discovery.removeListener(events); wearable.discovery.listeners.removeObserver(this); wearable.config.unsubscribeAll(this) }
    }

    override fun onResume() {
        super.onResume()
        // Registers the events object for device and discovery events, and registers this as link
        // observer and config subscriber. It starts a full scan only if discovery is not already
        // running.
        onWearable { wearable.addListener(events); wearable.discovery.addListener(events); wearable.discovery.listeners.addObserver(this); wearable.config.subscribeAll(this); if (!it.discovery.discoveryStarted) it.discovery.startScanAll() }
    }

    override fun onStart() {
        super.onStart()
        // Brings the bar and spacer in line with the discovery state at this moment, because the
        // start or stop callback may have fired while the fragment was not listening.
        onWearable { it ->
            if (it.discovery.discoveryStarted) {
                scanningBar?.visibility = View.VISIBLE
                spacer?.visibility = View.GONE
            }
            else {
                scanningBar?.visibility = View.GONE
                spacer?.visibility = View.VISIBLE
            }
        }
        refresh {}
    }

    /**
     * Three outcomes. A known name whose serial is not configured is refused as a duplicate. A
     * name that is already configured leads to a request to confirm unlinking. Any other name
     * leads to a request to confirm linking.
     */
    private fun handleDeviceScanned(md: DeviceMetadata) {
        val config = wearable.deviceManager.config
        // a known name whose serial is not configured is reported as a duplicate
        if (config.isKnownDevice(md.name) && !config.isSerialConfigured(md.serial)) {
            Dialog.info(
                gatewayActivity,
                String.format(getString(R.string.message_device_duplicated), config.resolveDeviceName(md.name))
            )
            return
        }
        val device = ConfiguredDevice(md)
        val devices = viewAdapter.devices
        // check if the name is configured already
        if (config.hasDeviceNamed(md.name)) {
            Dialog.ask(gatewayActivity, String.format(getString(R.string.ask_confirm_unlink), md.name)) {
                // The new ConfiguredDevice is marked unlinked before it is handed to the device
                // manager for unlinking.
                device.linked = false;
                wearable.deviceManager.unlinkDevice(device)
                refresh { devices.remove(device); persistConfigured() }
            }
        }
        else {
            Dialog.ask(gatewayActivity, String.format(getString(R.string.ask_confirm_link), md.name)) {
                refresh {
                    // Snapshot of the real, unlinked entries. If one of them has the scanned
                    // serial, the scanned device is removed from the list before linking.
                    val available = devices.filterNot{ it is SeparatorDevice || it.linked }.toMutableList()
                    if (available.any { it.serial == device.serial }) devices.remove(device)
                    config.linkDevice(device)
                    val configured = devices.filterNot{ it is SeparatorDevice || !it.linked }.toMutableList()
                    // Adds the device only when no linked entry already has its serial. Index 0 is
                    // only a temporary spot, because refresh sorts the list right after this
                    // block.
                    if (!configured.any { it.serial == device.serial }) { configured.add(device); viewAdapter.devices.add(0, device) }
                    // The message is built only when the global level allows verbose output, and
                    // each logger then checks its own level.
                    if (Logs.level <= LogLevel.V) {
                        val message = "actual configuration: ${configured.map { it.serial }.joinToString(",")}"
                        for ((_, logger) in Logs.loggers) {
                            if (logger.config <= LogLevel.V) logger.logVerbose(TAG, message)
                        }
                    }
                    persistConfigured()
                }
            }
        }
    }

    private fun handleScanResult(scanResult: String) {
        // The barcode text is base64-decoded and then parsed into device metadata. Exceptions from
        // decoding propagate, and every caller catches and logs them.
        val metadata = BarcodeDevice.fromBarcode(scanResult.base64Decode())
        if (metadata != null) handleDeviceScanned(metadata)
        else gatewayActivity.showMessage(getString(R.string.scan_error))
    }

    override fun onClick(item: Device) {
        val config = wearable.deviceManager.config
        // Runs the same duplicate check as the scan path, this time using the tapped device's name
        // and serial.
        if (config.isKnownDevice(item.info.name) && !config.isSerialConfigured(item.serial)) {
            Dialog.info(gatewayActivity, String.format(getString(R.string.message_device_duplicated), config.resolveDeviceName(item.info.name)))
            return
        }
        if (item.linked) Dialog.ask(gatewayActivity, String.format(getString(R.string.ask_confirm_unlink), item.info.name)) { wearable.deviceManager.unlinkDevice(item); refresh { viewAdapter.devices.remove(item); persistConfigured() } }
        else Dialog.ask(gatewayActivity, String.format(getString(R.string.ask_confirm_link), item.info.name)) {
            wearable.deviceManager.linkDevice(item)
            // If a Lockable device is still unlocked after linking, it is reset and an
            // indeterminate pairing dialog appears. onDevicePairingStatus closes that dialog once
            // the result arrives.
            if (item is Lockable && !(item as Lockable).isLocked) {
                (item as Lockable).reset()
                context?.let { ctx -> progress = ProgressDialog.new(ctx).apply { bar.isIndeterminate = true; msg.text = getString(R.string.pairing); show() } }
            }
            refresh {
                // This set is used only for the log message. The adapter list is not changed here;
                // only the saved config is updated.
                val linked = (viewAdapter.devices).filter { it !is SeparatorDevice && it.linked }.toHashSet()
                if (!linked.any { it.serial == item.serial }) linked.add(item)
                if (Logs.level <= LogLevel.V) {
                    val message = "actual configuration: ${linked.map { it.serial }.joinToString(",")}"
                    for ((_, logger) in Logs.loggers) {
                        if (logger.config <= LogLevel.V) logger.logVerbose(TAG, message)
                    }
                }
                persistConfigured()
            }
        }
    }

    override fun onPress(item: Device): Boolean {
        // Returning false means a long press does nothing.
        return false
    }

    private fun persistConfigured() {
        wearable.config.saveConfig()
    }

    private fun refresh(function: () -> Unit) {
        // Synchronizing on the adapter keeps the change and the sort from interleaving with other
        // callbacks. A failure is logged, and the redraw below is still scheduled.
        try { synchronized(viewAdapter) { function(); sort() } } catch(err: Exception){ Logs.error(TAG,err, "refresh config err") }
        SchedulerHolder.execute {
            viewAdapter.notifyDataSetChanged()
        }
    }

    private fun scanFromFragment() {
        IntentIntegrator.forSupportFragment(this).initiateScan()
    }

    private fun sort() {
        // Linked entries come first: with a linked and b not, b.linked.compareTo(a.linked) is -1.
        // Then type ascends, rssi descends (-60 before -80), serial ascends and status descends.
        viewAdapter.devices.sortWith { a, b ->
            if (a.linked != b.linked) b.linked.compareTo(a.linked)
            else if (a.info.type != b.info.type) a.info.type.compareTo(b.info.type)
            else if (a.rssi != b.rssi) b.rssi.compareTo(a.rssi)
            else if (a.serial != b.serial) a.serial.compareTo(b.serial)
            else b.status.compareTo(a.status)
        }
    }

    private fun startMyco4BarcodeScanner(){
        Logs.debug(TAG, "Start new Myco4 BarcodeScanner")

        val barcodeScanner = BarcodeScanner(gatewayActivity)

        // Enables every symbology except UNKNOWN, so any code format the scanner can read gets
        // through to handleScanResult.
        val mycoScanOptions = ScanSettings.Builder()
        Symbology.entries.forEach {
            if(it != Symbology.UNKNOWN) {
                mycoScanOptions.addSymbology(it)
            }
        }

        // The background is darkened for the duration of the scan and restored in onScanStop.
        setBackgroundBlack(gatewayActivity)
        barcodeScanner.scan(mycoScanOptions.build(),object : ScanListener{
            override fun onScanSuccess(scanResult: ScanResult) {
                try {
                    Logs.debug(TAG,"onScanSuccess: result: ${scanResult.dataAsString}")
                    handleScanResult(scanResult.dataAsString)
                }
                catch (err: Exception) {
                    Logs.error(TAG, err,"onScanSuccess.handleScanResult")
                }
            }

            override fun onScanFail(errorCode: Int) {
                Logs.debug(TAG,"onScanFail")
                // A failed scan shows the same message as a cancelled one.
                gatewayActivity.showMessage(getString(R.string.scan_canceled))
            }

            override fun onScanStop(aScanId: UUID) {
                super.onScanStop(aScanId)
                Logs.debug(TAG,"onScanStop")
                restoreBackground(gatewayActivity)
            }
        })
    }
}
