package com.dorsaza.app.digistatgateway.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService

/**
 * Hands the swipe of the service's notification to the service, as the "message" extra that its
 * onStartCommand handles.
 */
class BroadcastNotificationSwipeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.startService(Intent(context, DigistatGatewayService::class.java).putExtra("message", intent.action))
    }
}
