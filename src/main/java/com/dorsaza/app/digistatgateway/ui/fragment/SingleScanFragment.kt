/*
 * Shows a scan screen for one driver type, listing nearby devices that are not yet managed so the
 * user can pick one to link. onCreateView builds a synchronized list that starts with a separator
 * row, registers the `events` object and this fragment with the wearable, its discovery and its
 * config, and then starts a scan named after the selected driver. Device and discovery callbacks
 * change the adapter's list only through refresh, which runs the change under a lock and then
 * schedules a redraw. setCurrentDriverInfo must be called before the view is created, because
 * onCreateView, onStart and onDestroy all read the selected driver. Linking a device stops the
 * scan and leaves the screen, and onDestroy removes every registration.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.ui.adapter.SeparatorDevice
import com.dorsaza.app.digistatgateway.ui.adapter.WearableAdapter
import com.dorsaza.app.digistatgateway.ui.dialog.Dialog
import com.dorsaza.app.digistatgateway.ui.dialog.ProgressDialog
import com.dorsaza.app.digistatgateway.ui.listener.OnClickListener
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.discovery.DiscoveryService
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.device8.Lockable
import com.brirotro.sdk.log.LogLevel.Level as LogLevel
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.DiscoveryListener
import java.util.Collections

/**
 * A [Fragment] subclass
 *
 */
class SingleScanFragment : DigistatGatewayBaseFragment(),
    OnClickListener<Device>, DeviceLinkObserver, DiscoveryListener {

    companion object {
        /**
         * Tag for this class's own log lines; the discovery callbacks further down log under
         * DigistatGatewayBaseFragment.TAG instead.
         */
        val TAG: String = SingleScanFragment::class.java.simpleName
    }

    override fun getMainContainer(): Int {
        return R.id.content_single_scan
    }

    /**
     * The scanning bar and the spacer are always switched together in opposite states: while a
     * scan runs the bar is VISIBLE and the spacer is GONE.
     */
    private var scanningBar: ProgressBar? = null

    private var spacer: View? = null

    /**
     * Pairing dialog opened in onClick for an unlocked Lockable item; the finally block of
     * onDevicePairingStatus closes it whatever the pairing outcome.
     */
    var progress: ProgressDialog? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: WearableAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var txtTitle : TextView
    /**
     * Lateinit: until setCurrentDriverInfo runs, any read throws. Its name is the scan target
     * passed to startScan, stopScan and isTargetScanning, and its type filters onDeviceFound.
     */
    private lateinit var currentDeviceSelected : DriverInfo

    /*set info*/
    fun setCurrentDriverInfo(driverInfo: DriverInfo){
        currentDeviceSelected = driverInfo
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Any setup failure, including an unset driver, is logged; the fragment then tries to
        // navigate back and returns no view.
        try {
        // Inflate the layout for this fragment
            val view = inflater.inflate(R.layout.fragment_config_single_scan, container, false)

            scanningBar = view.findViewById(R.id.wearable_search_progress)
            spacer = view.findViewById(R.id.wearable_search_spacer)

            viewManager = LinearLayoutManager(context)

            // Synchronized because device callbacks may add entries off the UI thread. The
            // separator always sits at index 0, which the size > 1 check below relies on.
            val memory = Collections.synchronizedList(ArrayList<Device>())
            memory.add(0, SeparatorDevice(getString(R.string.available_devices)).also {
                it.linked = false
            })

            viewAdapter = WearableAdapter(memory, this)

            recyclerView = view.findViewById<RecyclerView>(R.id.wearable_config).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }

            txtTitle = view.findViewById<TextView>(R.id.text_Title).apply {
                text = currentDeviceSelected.name
            }

            val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)


            // Pull to refresh restarts the target scan and sets the indicator from
            // isTargetScanning at once, without waiting for a discovery callback.
            swipeRefreshLayout.setOnRefreshListener {
                onWearable { wearable ->
                    wearable.discovery.startScan(currentDeviceSelected.name)
                }
                // The swipe spinner is dismissed at once; scanningBar shows scan progress instead.
                swipeRefreshLayout.isRefreshing = false
                refresh {
                    onWearable { wearable ->
                        if(wearable.discovery.isTargetScanning(currentDeviceSelected.name)) {
                            scanningBar?.visibility = View.VISIBLE
                            spacer?.visibility = View.GONE
                        }else{
                            scanningBar?.visibility = View.GONE
                            spacer?.visibility = View.VISIBLE
                        }
                    }
                }
            }

            onWearable { wearable ->
                wearable.addListener(events)
                wearable.discovery.addListener(events)
                wearable.discovery.listeners.addObserver(this@SingleScanFragment)
                wearable.config.subscribeAll(this@SingleScanFragment)
                // Anything beyond the separator is stale, so the list is cut back to the separator
                // alone; for example, separator plus 2 devices (size 3) becomes size 1 before the
                // new scan.
                if (viewAdapter.devices.size > 1) {
                    viewAdapter.devices.clear()
                    viewAdapter.devices.add(0, SeparatorDevice(getString(R.string.available_devices)).also {
                        it.linked = false
                    })
                    viewAdapter.notifyDataSetChanged()
                }
                // The scan starts only after the listeners are registered, so the first
                // onDeviceFound events are not missed.
                wearable.discovery.startScan(currentDeviceSelected.name)
            }


            initBackFab(view)

            return view
        } catch (err: Exception) {
            Logs.error(TAG, "error initializing fragment ${err.message}")
            try {
                gatewayActivity.handleBack()
            } catch (_: Exception) {
            }
            return null
        }
    }

    private val events = object : com.dorsaza.app.digistatgateway.wearable.manager.WearableEvents() {
        override fun onDeviceFound(driver: Driver, device: Device) {
            refresh {
                try {
                    // Three filters: the driver type must match the selected one, devices already
                    // held by deviceManager are skipped, and contains stops the same device from
                    // being added twice, which depends on Device equality.
                    if(currentDeviceSelected.type != driver.driverInfo.type){
                        return@refresh
                    }

                    if (wearable.deviceManager.devices.contains(device)) {
                        return@refresh
                    }

                    if (!viewAdapter.devices.contains(device)) {
                        viewAdapter.devices.add(device)
                    }
                } catch (err: Exception) {
                    Logs.error(TAG, err, "onDeviceFound " + device.serial)
                }
            }

        }

        override fun onDeviceStatusUpdate(device: Device) {
            refresh {
                try {
                    // Replace by serial: every entry with this serial is removed and, only if one
                    // was found, the new instance is added at the end. Unknown devices are not
                    // added here, and the updated entry moves to the bottom.
                    if (viewAdapter.devices.removeIf { it.serial == device.serial }) {
                        viewAdapter.devices.add(device)
                    }
                } catch (err: Exception) {
                    Logs.error(TAG, err, "onDeviceStatusUpdate " + device.serial)
                }
            }
        }

        // Empty body: the call only schedules a redraw.
        override fun onDeviceConnecting(device: Device) {
            refresh {
            }
        }

        override fun onDeviceConnected(device: Device) {
            refresh {
                try {
                    if (viewAdapter.devices.removeIf { it.serial == device.serial }) {
                        viewAdapter.devices.add(device)
                    }
                } catch (err: Exception) {
                    Logs.error(TAG, err, "onDeviceConnected " + device.serial)
                }
            }
        }

        override fun onDeviceDisconnected(device: Device) {
            refresh {
            }
        }

        override fun onDeviceMeasure(device: Device) {
        }

        // Only Lockable devices are handled. Locked means pairing worked, so only a redraw
        // follows. Unlocked means it failed: the device is unlinked, dropped from the list, the
        // config is saved, the scan restarts 1000 ms later and an error is shown.
        override fun onDevicePairingStatus(device: Device) {
            try {
                if (device is Lockable) {
                    if (device.isLocked) {
                        refresh {
                        }
                    } else {
                        onWearable { wearable ->
                            wearable.deviceManager.unlinkDevice(device)
                        }
                        refresh {
                            viewAdapter.devices.remove(device)
                            persistConfigured()
                        }
                        SchedulerHolder.executeAfter(1000L) {
                            onWearable { wearable ->
                                wearable.discovery.startScan(currentDeviceSelected.name)
                            }
                        }
                        gatewayActivity.showError(getString(R.string.pairing_failed))
                    }
                }
            } catch (err: Exception) {
                Logs.error(TAG, err, "err handling pairing result")
            } finally {
                // Runs for every call, including non-Lockable devices, so any open pairing dialog
                // closes.
                progress?.close()
            }
        }
    }

    /**
     * Empty: found devices reach the list through `events`, not through this listener.
     */
    override fun onDeviceFound(driver: Driver, device: Device) {
    }

    /**
     * Once a device is linked, the target scan is stopped and the screen is left.
     */
    override fun onDeviceLink(dev: Device) {
        onWearable {
            it.discovery.stopScan(currentDeviceSelected.name, onlyDiscovery = false)
        }
        gatewayActivity.handleBack()
    }

    /**
     * Matching is by identity (===) of info, so only entries sharing the very same info object are
     * removed; a scan restarts 1 second later.
     */
    override fun onDeviceUnlink(dev: Device) {
        refresh {
            viewAdapter.devices.removeIf {
                it.info === dev.info
            }
        }

        SchedulerHolder.executeAfter(1000L) {
            onWearable {
                it.discovery.startScan(currentDeviceSelected.name)
            }
        }

    }

    override fun onDiscoveryError(scanner: IScanner, errorCode: Int, msg: String) {
        // The message is shown as it stands; errorCode is not used.
        gatewayActivity.showError(msg)
    }

    override fun onDiscoveryStart(scanner: IScanner) {
    }

    override fun onDiscoveryStop(scanner: IScanner) {
    }

    /**
     * Switches the bar on only when service.scanAll is true; other starts leave the indicator as
     * it is. The change is posted to the UI thread, and nothing happens while the fragment has no
     * activity.
     */
    override fun onDiscoveryStart(service: DiscoveryService) {
        try {
            activity?.runOnUiThread {
                try {
                    if(service.scanAll)
                    {
                        scanningBar?.visibility = View.VISIBLE
                        spacer?.visibility = View.GONE
                    }
                } catch (err: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, err, "error executing callback on ui thread")
                }
            }
        } catch (err: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, err, "cannot run on ui thread")
        }
    }

    /**
     * Stop hides the bar whatever scanAll says.
     */
    override fun onDiscoveryStop(service: DiscoveryService) {
        try {
            activity?.runOnUiThread {
                try {
                    scanningBar?.visibility = View.GONE
                    spacer?.visibility = View.VISIBLE
                } catch (err: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, err, "error executing callback on ui thread")
                }
            }
        } catch (err: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, err, "cannot run on ui thread")
        }
    }

    override fun onPress(item: Device): Boolean {
        // Presses are never handled here; only onClick acts on items.
        return false
    }

    override fun onClick(item: Device) {
        // Duplicate guard: a device whose name is already known but whose serial is not configured
        // gets an info dialog with the resolved device name, and linking stops there.
        val config = wearable.deviceManager.config
        if (config.isKnownDevice(item.info.name)) {
            if (!config.isSerialConfigured(item.serial)) {
                Dialog.info(
                    gatewayActivity,
                    String.format(
                        getString(R.string.message_device_duplicated),
                        config.resolveDeviceName(
                            item.info.name
                        )
                    )
                )
                return
            }
        }

        // Only unlinked items offer linking; clicking a linked item does nothing.
        if (!item.linked) {
            Dialog.ask(
                gatewayActivity,
                String.format(
                    getString(R.string.ask_confirm_link),
                    item.info.name
                )
            ) {
                // Runs after the user confirms: the device is linked first, then an unlocked
                // Lockable is reset and an indeterminate dialog waits for onDevicePairingStatus.
                wearable.deviceManager.linkDevice(item)
                if (item is Lockable) {
                    if (!item.isLocked) {
                        item.reset()
                        context?.let {
                            progress = ProgressDialog.new(it).also {
                                it.bar.isIndeterminate = true
                                it.msg.text = getString(R.string.pairing)
                                it.show()
                            }
                        }
                    }
                }

                refresh {
                    // Snapshot of linked, non-separator entries taken before the clicked item is
                    // removed; it only feeds the verbose log below.
                    val actualConfig = viewAdapter.devices.filter { d ->
                        d !is SeparatorDevice && d.linked
                    }.toList()

                    viewAdapter.devices.remove(item)

                    // Redraws while the lock is still held; refresh schedules a second redraw
                    // afterwards.
                    viewAdapter.notifyDataSetChanged()

                    // verbose log, written only to the log writers that accept that level
                    if (Logs.level <= LogLevel.V) {
                        val message = "actual configuration: " + actualConfig.map { it.serial }.joinToString(",")
                        // The message goes straight to each logger whose own level is at or below
                        // V.
                        for (entry in Logs.loggers) {
                            if (entry.value.config <= LogLevel.V) {
                                entry.value.logVerbose(TAG, message)
                            }
                        }
                    }

                    persistConfigured()
                }

            }
        }
    }


    private fun persistConfigured() {
        wearable.config.saveConfig()
    }

    /**
     * The lock is on viewAdapter, not on the synchronized list, so it only keeps refresh callers
     * from interleaving. Errors thrown by fn are logged and not rethrown, and the redraw is
     * scheduled through SchedulerHolder even when fn failed.
     */
    private fun refresh(fn: (()->Unit)) {
        try {
            synchronized(viewAdapter) {
                fn()
            }
        } catch (err: Exception) {
            Logs.error(TAG, err, "refresh config err")
        }

        SchedulerHolder.execute {
            viewAdapter.notifyDataSetChanged()
        }
    }

    override fun onStart() {
        super.onStart()

        // Syncs the indicator with the target's scan state, since discovery callbacks may have
        // arrived while the fragment was stopped.
        onWearable {
            if(it.discovery.isTargetScanning(currentDeviceSelected.name)) {
                scanningBar?.visibility = View.VISIBLE
                spacer?.visibility = View.GONE
            }else{
                scanningBar?.visibility = View.GONE
                spacer?.visibility = View.VISIBLE
            }
        }
        // Empty refresh only forces a redraw.
        refresh {  }
    }

    /**
     * Undoes the four registrations made in onCreateView and stops the target scan; a failure is
     * logged, not thrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            onWearable {
                it.removeListener(events)
                it.discovery.removeListener(events)
                it.discovery.listeners.removeObserver(this@SingleScanFragment)
                it.config.unsubscribeAll(this@SingleScanFragment)

                // onlyDiscovery = false stops only this fragment's scan target and leaves the discovery
                // service running.
                it.discovery.stopScan(currentDeviceSelected.name, onlyDiscovery = false)
            }
        } catch (err: Exception) {
            Logs.error(TAG, err, "onDestroy:: err")
        }

    }

    /**
     * Same rule as onDiscoveryStart: the bar is shown when scanAll is true and is never hidden
     * here.
     */
    override fun onDiscoveryStatusUpdate(service: DiscoveryService) {
        try {
            activity?.runOnUiThread {
                try {
                    if(service.scanAll)
                    {
                        scanningBar?.visibility = View.VISIBLE
                        spacer?.visibility = View.GONE
                    }
                } catch (err: Exception) {
                    Logs.error(DigistatGatewayBaseFragment.TAG, err, "error executing callback on ui thread")
                }
            }
        } catch (err: Exception) {
            Logs.error(DigistatGatewayBaseFragment.TAG, err, "cannot run on ui thread")
        }
    }

}
