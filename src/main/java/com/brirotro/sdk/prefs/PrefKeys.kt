/*
 * Holds compile-time string constants: one store name and the key names under which settings are
 * saved and read.
 */
package com.brirotro.sdk.prefs

class PrefKeys {
    companion object {
        const val PREFS_NAME = "DGPrefs"

        /**
         * The string value, not the constant's name, is the stored key, so changing a value leaves
         * entries saved under the old string unread; const values are also inlined where they are
         * used, so callers must be rebuilt.
         */
        const val ENTERPRISE_MODE = "EnterpriseMode"
        const val EMERGENCY_NUMBER = "EmergencyNumber"
        const val DEVICE_SERIAL = "DeviceSerial"
        const val EXPERT_MODE = "ExpertMode"
        const val PASSWORD_PROTECTED = "PasswordProtected"
        const val PASSWORD_PROTECTED_CONFIG = "PasswordProtectedConfig"
        const val LOCATION_TRACKER = "LocationTracker"
        const val SERVER_HOST = "ServerHost"
        const val SERVER_PORT = "ServerPort"
        const val WEARABLES = "Wearables"
        const val WEARABLE_BATTERY_ALARM_LEVEL = "WearableBatteryAlarmLevel"
        const val GATEWAY_BATTERY_ALARM_LEVEL = "GatewayBatteryAlarmLevel"
        const val SEND_WAVEFORMS = "SendWaveforms"
        const val DATA_RATE = "DataRate"
        const val CACHING_TYPE = "CachingType"
        const val CACHING_INTERVAL = "CachingInterval"
        const val CACHING_EXPIRATION = "CachingExpiration"
        const val ENABLE_REGULATORY_APPROVAL = "EnableRegulatoryApproval"
        const val ENABLED_PARAMS = "EnabledParams"
        const val EVERION_MODE="EverionMode"
        const val DEMO_MODE = "DemoMode"
        const val DEMO_MODE_ACTIVATED = "DemoModeActivated"
        const val PHONE_NUMBER = "PhoneNumber"

        /**
         * Unlike the keys above, this value does not match the constant's name written in
         * PascalCase.
         */
        const val PERMISSION_DIALOG_SHOWN_KEY = "SHARED_PREFERENCES_KEY_PERMISSION_DIALOG_SHOWN"
    }
}
