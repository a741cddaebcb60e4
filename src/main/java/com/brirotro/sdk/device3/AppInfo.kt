/*
 * Static helpers that read facts about the running app from the package manager, application info
 * and system services: version code and name, OpenGL ES 2.0 support, the debuggable flag and
 * battery optimization exemption. They share no state and need no call order. Each helper takes a
 * Context, reads its package or a service, and returns a plain value. Lookup failures fall back to
 * -1, an empty string or false.
 */
package com.brirotro.sdk.device3

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.PowerManager

import androidx.core.content.pm.PackageInfoCompat

internal class AppInfo {

    companion object {

        /**
         * Version Code
         */
        fun getVersionCode(context: Context): Long {
            return try {
                val pInfo: android.content.pm.PackageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
                // The compat call returns one Long that packs the major and minor version code
                // parts, so callers get the same type at every API level.
                PackageInfoCompat.getLongVersionCode(pInfo)
            } catch (e: Exception) {
                // A missing or unreadable package is logged and shows up as -1. That value can
                // never be a real version code.
                e.printStackTrace()
                -1
            }
        }

        fun getVersionCodeString(context: Context): String {
            return getVersionCode(context).toString()
        }

        /**
         * Version Name
         */
        fun getVersionName(context: Context): String {
            return try {
                val pInfo: android.content.pm.PackageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
                pInfo.versionName.toString()
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Checks if GL ES 2.0 is supported.
         */
        fun isGlEs2Supported(context: Context): Boolean {
            val activityManager: ActivityManager? =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            return activityManager?.let {
                // reqGlEsVersion keeps the major version in the upper 16 bits. So 0x20000 means
                // 2.0, and 3.1 (0x30001) also passes.
                it.deviceConfigurationInfo.reqGlEsVersion >= 0x20000
            } == true
        }

        fun isDebuggable(context: Context): Boolean {
            val flags: Int = context.applicationInfo.flags
            // This is nonzero only when the FLAG_DEBUGGABLE bit is set in the application flags.
            return (context.applicationInfo.flags and flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        /**
         * Check if an application is exempt from power optimizations (battery optimization whitelist)
         */
        fun isBatteryOptimizationIgnored(context: Context): Boolean {
            var ignoring = false
            // If the service is unavailable, pm is null and the result stays false.
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            if (pm != null) {
                ignoring = pm.isIgnoringBatteryOptimizations(context.packageName)
            }
            return ignoring
        }

    }
}
