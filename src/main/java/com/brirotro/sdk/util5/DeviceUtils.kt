/*
 * Stateless static helpers for an Android app. They show and hide the soft keyboard, check lock
 * task mode, Play Services and SIM presence, draw bounded random numbers from ThreadLocalRandom,
 * and look up the phone number. The phone number lookup tries the telephony line number first and
 * falls back to a value stored in preferences.
 */
package com.brirotro.sdk.util5

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.log.Logs
import java.util.concurrent.ThreadLocalRandom

class DeviceUtils {
    companion object {
        private val className = DeviceUtils::class.java.simpleName
        fun getClassName(): String {
            return className
        }

        fun hideKeyboard(activity: Activity) {
            val currentFocusedView = activity.currentFocus
            // Without a focused view there is no window token to hide the keyboard from, so
            // nothing happens.
            if (currentFocusedView != null) {
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
                    currentFocusedView.windowToken,
                    0
                )
            }
        }

        fun isInLockTaskMode(context: Context): Boolean {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Any state other than NONE, such as pinned or locked, counts as lock task mode.
            return activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        }

        fun isPlayServicesAvailable(context: Context): Boolean {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(context)
            // Any other result code, including one that only asks for an update, returns false.
            return result == ConnectionResult.SUCCESS
        }

        fun hasSimCard(context: Context): Boolean {
            val telephoneMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Only SIM_STATE_ABSENT counts as no SIM; unknown, locked or not-ready states return
            // true.
            return telephoneMgr.simState != TelephonyManager.SIM_STATE_ABSENT
        }

        /**
         * @param min, inclusive
         * @param max, exclusive
         */
        fun randomDouble(min: Double, max: Double): Double {
            // ThreadLocalRandom throws IllegalArgumentException unless min is less than max.
            return ThreadLocalRandom.current().nextDouble(min, max)
        }

        fun randomFloat(min: Float, max: Float): Float {
            return ThreadLocalRandom.current().nextDouble(min.toDouble(), max.toDouble())
                .toFloat()
        }

        /**
         * @param min, inclusive
         * @param max, inclusive
         */
        fun randomInt(min: Int, max: Int): Int {
            // Adding 1 makes max inclusive. For example, randomInt(1, 6) calls nextInt(1, 7) and
            // can return 6.
            return ThreadLocalRandom.current().nextInt(min, max + 1)
        }

        fun getPhoneNumber(context: Context): String {
            // An empty device number falls back to the stored "PhoneNumber" preference, which
            // defaults to "".
            var dnumber = getDevicePhoneNumber(context)
            if (dnumber.isNotEmpty()) return dnumber

            val prefHelp = PreferenceStore(context)
            dnumber = prefHelp.readString("PhoneNumber", "")
            return dnumber
        }

        @SuppressLint("HardwareIds", "MissingPermission")
        fun getDevicePhoneNumber(context: Context): String {
            var phoneNumber = ""
            // Failures such as a missing permission are caught and logged, and a null line number
            // also becomes "". Either way the caller gets an empty string, which getPhoneNumber
            // treats as unavailable.
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                phoneNumber = tm.line1Number ?: ""
            } catch (e: Exception) {
                Logs.warn(getClassName(), "phone number not available")
            }
            return phoneNumber
        }

        /**
         * show soft input, for view: [android.widget.EditText] etc. that needs it
         */
        fun showKeyboard(view: View) {
            view.context?.let { context ->
                (context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager?)?.showSoftInput(view, 0)
            }
        }
    }
}
