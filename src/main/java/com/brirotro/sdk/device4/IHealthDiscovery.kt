/*
 * Runs iHealth Bluetooth discovery for one supported model at a time and reports results through
 * the DiscoveryListener given at construction. scanFor registers the shared callback with the
 * iHealth manager, stores the returned client id and starts discovery for the matching model;
 * while that id is set, further scanFor calls return true without starting another scan. The
 * callback normalizes each found type to a driver key, builds the device through DeviceFactory and
 * reports it only if that driver does not already hold it. onScanFinish unregisters the callback
 * and resets the id so a later scan can start.
 */
package com.brirotro.sdk.device4

import com.ellelor.communication.manager.DiscoveryTypeEnum
import com.ellelor.communication.manager.iHealthDevicesCallback
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.scanner.DriverScanner

class IHealthDiscovery(private val discovery: DiscoveryListener) : DriverScanner() {
    /**
     * Client id returned by registerClientCallback; -1 means no callback from this scanner is
     * currently registered.
     */
    var clientId = -1
    override fun getScanSession(): DiscoveryListener {
        return discovery
    }

    override fun stop() {
        iHealthDevicesManager.getInstance().stopDiscovery()
    }

    override fun isDeviceKnown(target: String): Boolean {
        return target == DriverInfo.BP5.target || target == DriverInfo.BP5S.target
                || target == DriverInfo.PO3.target || target == DriverInfo.BP550BT.target ||
                target == DriverInfo.BG5S.target || target == DriverInfo.BG5.target
    }

    /**
     * Bulk scanning is not offered; a caller must name a model through scanFor.
     */
    override fun scanAll(): Boolean {
        return false
    }

    override fun scanFor(target: String): Boolean {
        if (target == DriverInfo.BP5.target) {
            // The check and the registration share one lock, so two concurrent scanFor calls
            // cannot both register the callback; the second returns true without starting another
            // discovery.
            synchronized(this) {
                if (clientId != -1) return true
                clientId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
            }
            getScanSession().onDiscoveryStart(this)
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.BP5) // 调用搜索 ，device区分不同的设备，用常量表示
            return true
        }
        if (target == DriverInfo.BP5S.target) {
            synchronized(this) {
                if (clientId != -1) return true
                clientId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
            }
            getScanSession().onDiscoveryStart(this)
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.BP5S) // 调用搜索 ，device区分不同的设备，用常量表示
            return true
        }
        if (target == DriverInfo.BP550BT.target) {
            synchronized(this) {
                if (clientId != -1) return true
                clientId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
            }
            getScanSession().onDiscoveryStart(this)
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.BP550BT) // 调用搜索 ，device区分不同的设备，用常量表示
            return true
        }
        if (target == DriverInfo.PO3.target) {
            synchronized(this) {
                if (clientId != -1) return true
                clientId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
            }
            getScanSession().onDiscoveryStart(this)
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.PO3) // 调用搜索 ，device区分不同的设备，用常量表示
            return true
        }
        if (target == DriverInfo.BG5.target) {
            synchronized(this) {
                if (clientId != -1) return true
                clientId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
            }
            getScanSession().onDiscoveryStart(this)
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.BG5) // 调用搜索 ，device区分不同的设备，用常量表示
            return true
        }
        if (target == DriverInfo.BG5S.target) {
            synchronized(this) {
                if (clientId != -1) return true
                clientId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
            }
            getScanSession().onDiscoveryStart(this)
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.BG5S) // 调用搜索 ，device区分不同的设备，用常量表示
            return true
        }
        // Targets outside the six known models fail here, so isDeviceKnown is the way to test a
        // target without catching this exception.
        throw IllegalArgumentException("$target not supported")
    }

    val callback: iHealthDevicesCallback = object : iHealthDevicesCallback() {
        /**
         * @param mac  mac地址
         * @param deviceType 设备类型
         */
        override fun onScanDevice(mac: String, deviceType: String, rssi: Int) {
            // The driver map is looked up by the normalized model name, while DeviceFactory
            // receives the raw type so it can pick the exact variant.
            val type = normalizeType(deviceType)
            val driver = drivers[type]
            if (driver != null) {
                val device = DeviceFactory.createDevice(deviceType, mac, rssi)
                // A device whose serial the driver already holds is not reported again, so
                // repeated advertisements from one device produce a single onDeviceFound.
                if (!driver.containsDevice(device.serial)) {
                    device.info = driver.driverInfo
                    getScanSession().onDeviceFound(driver, device)
                }
            }
        }

        /**
         * 停止搜索 原因
         */
        override fun onScanError(reason: String, time: Long) {
            // Errors are reported with a fixed code of 0; only the reason text tells them apart.
            getScanSession().onDiscoveryError(this@IHealthDiscovery, 0, reason)
        }

        /**
         * 停止搜索之后 停止广播
         */
        override fun onScanFinish() {
            // Unregistering and resetting to -1 lets the next scanFor call register again
            // and start a new scan.
            synchronized(this@IHealthDiscovery) {
                if (clientId > -1) {
                    iHealthDevicesManager.getInstance().unRegisterClientCallback(clientId)
                    clientId = -1
                }
            }
            getScanSession().onDiscoveryStop(this@IHealthDiscovery)
        }
    }

    /**
     * The S models are tested before their base models so that, where an S name starts with the
     * base name, the S key wins; unmatched strings come back unchanged, which finds a driver only
     * if one is keyed by that raw text.
     */
    private fun normalizeType(s: String): String {
        if (s.contains("550BT")) {
            return DriverInfo.BP550BT.target
        }
        if (s.startsWith(DriverInfo.BP5S.target)) {
            return DriverInfo.BP5S.target
        }
        if (s.startsWith(DriverInfo.BP5.target)) {
            return DriverInfo.BP5.target
        }
        if (s.startsWith(DriverInfo.BG5S.target)) {
            return DriverInfo.BG5S.target
        }
        return if (s.startsWith(DriverInfo.BG5.target)) {
            DriverInfo.BG5.target
        } else {
            s
        }
    }

    companion object {
        val TAG = IHealthDiscovery::class.java.simpleName
    }

    init {
        Logs.info(TAG, "init ihealth scanner")
    }
}
