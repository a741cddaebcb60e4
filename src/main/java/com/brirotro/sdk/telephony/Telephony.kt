package com.brirotro.sdk.telephony

import android.content.Context
import android.os.Build

/**
 * Facts about the handset that the input screens adapt to.
 */
object Telephony {

    class Device {
        enum class Manufacturer { SAMSUNG, OTHER }
    }

    /** The handset's maker, as far as the screens tell makers apart. */
    @JvmStatic
    fun getManufacturer(context: Context): Device.Manufacturer =
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) Device.Manufacturer.SAMSUNG
        else Device.Manufacturer.OTHER
}
