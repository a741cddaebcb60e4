package com.dorsaza.app.digistatgateway.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.brirotro.sdk.broadcast.DeviceState

/**
 * Follows the gateway's battery: each change of its level (in percent) or charging state goes to
 * the sensor registry. The state keeps the previous reading beside the current one.
 */
class BatteryReceiver(private val sensorRegistry: SensorRegistry) : BroadcastReceiver() {

    private val state = DeviceState()

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        if (level < 0 || scale <= 0) return
        state.lastLevel = state.level
        state.lastCharging = state.charging
        state.level = level * 100 / scale
        state.charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        val first = !state.valid
        state.valid = true
        if (first || state.hasChanged()) sensorRegistry.onState(state)
    }

    /** Starts following the battery; the current state arrives at once (the broadcast is sticky). */
    fun start(context: Context) {
        context.registerReceiver(this, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun stop(context: Context) {
        context.unregisterReceiver(this)
    }
}
