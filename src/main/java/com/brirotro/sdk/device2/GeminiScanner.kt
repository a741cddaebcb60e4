/*
 * Passes ServiceDiscovery the Gemini driver info and its vendor service UUID, then builds a device
 * for each result.
 */
package com.brirotro.sdk.device2

import android.content.Context
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.scanner.ServiceDiscovery
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.util.UUID

/** Finds Gemini blood-pressure monitors by the service that BrirotroBleManager talks to. */
class GeminiScanner(private val context: Context, discovery: DiscoveryListener) :
    ServiceDiscovery(discovery, DriverInfo.GEMINI, UUID.fromString("00007809-0000-1000-8000-00805f9b34fb")) {

    /**
     * A missing scan record or missing advertised name gives an empty device name.
     */
    override fun createDevice(result: ScanResult) =
        GeminiDevice(context, result.device.address, result.rssi, result.scanRecord?.deviceName ?: "")
}
