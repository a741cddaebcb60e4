/*
 * Builds the Device for a discovered descriptor through the companion Factory: it is always an
 * EverionDevice2, with a mode read from stored preferences.
 */
package com.brirotro.sdk.quasanix

import android.content.Context

import ch.sysatec.quasanix.vsm.core.VsmDescriptor

import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.callback.EverionDevice2

class DeviceFactory {
    companion object Factory {
        fun createDevice(ctx: Context, descr: VsmDescriptor): Device {
            val mode = PreferenceStore(ctx).readInt("EverionMode", 11)
            return EverionDevice2(ctx, descr, mode)
        }
    }
}
