package com.brirotro.sdk.telephony

import android.Manifest
import android.content.Context
import android.os.Build
import com.brirotro.sdk.common.utils.PermissionHelper

/**
 * Handset facts that decide how the wearable configuration screen scans a device barcode.
 */
object TelephonyUtils {

    /** A Myco 4 handset, which has its own barcode scanner. */
    @JvmStatic
    fun isMyco4Device(): Boolean = Build.MODEL.replace(" ", "").contains("Myco4", ignoreCase = true)

    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean =
        PermissionHelper.hasPermission(context, Manifest.permission.CAMERA)

    /**
     * No activity is handed in, so Android cannot be asked whether a rationale is due: the screen
     * never waits for one before it scans.
     */
    @JvmStatic
    fun shouldShowRationale(): Boolean = false
}
