/*
 * Passes ServiceDiscovery the R813 driver info and the 181B service UUID.
 */
package com.brirotro.sdk.device9

import android.content.Context
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.scanner.ServiceDiscovery
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.util.UUID

/** Finds seca 813 scales by the body composition service that R813BleManager reads. */
internal class R813Scanner(private val context: Context, discovery: DiscoveryListener) :
    ServiceDiscovery(discovery, DriverInfo.R813, UUID.fromString("0000181B-0000-1000-8000-00805f9b34fb")) {

    /**
     * The whole ScanResult goes to R813Device, so that class reads the address and other fields
     * itself.
     */
    override fun createDevice(result: ScanResult) = R813Device(context, result)
}
