package com.brirotro.sdk.telephony

import android.content.Context
import com.ralvenex.myco.telephony.TelephonyIdentifiers

/**
 * Reads the handset's serial from its telephony service.
 */
object DeviceSerialProvider {

    /**
     * Asks the telephony service for the handset's identifiers on the calling thread's looper;
     * [callback] gets the serial, or an empty string when the service reports a failure.
     */
    @JvmStatic
    fun requestDeviceSerial(context: Context, callback: (String) -> Unit) {
        TelephonyIdentifiers.getAll(context, IdentifierCallback(callback))
    }
}
