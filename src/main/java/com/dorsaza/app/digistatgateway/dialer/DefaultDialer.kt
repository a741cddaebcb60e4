/*
 * Decides whether this app holds the system dialer role and launches the intents that request that
 * role, open the dial pad or place a call directly. On API 29 and above, the check and the request
 * go through the RoleManager dialer role. Older versions compare TelecomManager's default dialer
 * package with this app's package name and send the change-default-dialer intent. The role request
 * result returns to the calling activity under DEFAULT_DIALER_RESULT_CODE.
 */
package com.dorsaza.app.digistatgateway.dialer

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat

/**
 * Request code for the role manager call
 */
const val DEFAULT_DIALER_RESULT_CODE = 9999

/**
 * Handles the elements needed to become a valid system dialer
 */
class DefaultDialer {

    companion object {

        /**
         * Is the calling application the default dialer
         */
        fun isDefaultDialer(context: Context): Boolean {
            return if (SDK_INT >= 29) {
                val roleManager = context.getSystemService(RoleManager::class.java)
                roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) ?: false
            } else {
                val telecomManager = context.getSystemService(TelecomManager::class.java)
                // A missing TelecomManager makes this branch return true, whereas a missing
                // RoleManager above returns false.
                telecomManager?.let { it.defaultDialerPackage == context.packageName } ?: true
            }
        }

        /**
         * Open OS level request for default dialer role
         */
        fun requestDefaultDialer(context: Activity) {
            // Nothing is launched when the role is already held, so repeated calls are harmless.
            if (!isDefaultDialer(context)) {
                if (SDK_INT >= 29) {
                    val roleManager = context.getSystemService(RoleManager::class.java)
                    roleManager?.let {
                        val roleRequestIntent = it.createRequestRoleIntent(RoleManager.ROLE_DIALER)
                        // startActivityForResult is why the parameter is an Activity rather than a
                        // plain Context.
                        context.startActivityForResult(roleRequestIntent, DEFAULT_DIALER_RESULT_CODE)
                    }
                } else {
                    val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        .putExtra(
                            TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            context.packageName
                        )
                    context.startActivity(intent)
                }
            }
        }

        /**
         * Open the dialer activity with a given number
         */
        fun dialNumber(context: Context, phoneNumber: String) {
            // ACTION_DIAL only fills in the dial pad, so it needs no CALL_PHONE permission.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
        }

        /**
         * Directly call a given number
         */
        fun callNumber(context: Context, phoneNumber: String) {
            // Without CALL_PHONE granted, this returns silently, and no call is placed.
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CALL_PHONE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a
                // service.
                context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /**
     * This is an instance property, not part of the companion, so reading it needs a DefaultDialer
     * instance.
     */
    val TAG: String = DefaultDialer::class.java.simpleName

}
