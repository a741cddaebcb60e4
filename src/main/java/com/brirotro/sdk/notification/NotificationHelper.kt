/*
 * Registers the app's one notification channel group and channel on Android O and later, and
 * builds notifications that post to that channel. Group id, channel id and channel name come from
 * string resources, and the builders read the same channel and group ids.
 * createNotificationChannels creates the group before the channel that names it. showNotification
 * posts under a caller-given id, while showDefaultNotification uses NOTIFICATION_ID, the only id
 * cancelNotification removes. buildNotification returns a Notification without posting it. Both
 * post paths share the companion's tap and swipe PendingIntents.
 */
package com.brirotro.sdk.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.dorsaza.app.digistatgateway.DigistatGateway
import com.dorsaza.app.digistatgateway.R

class NotificationHelper {
    private val TAG = NotificationHelper::class.java.simpleName

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun buildChannel(groupId: String, channelId: String, channelName: String): NotificationChannel {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        notificationChannel.group = groupId
        return notificationChannel
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createChannelGroup(context: Context) {
        val groupId = context.getString(R.string.service_notif_group_id)
        val groupName = context.getString(R.string.service_notif_group_name)
        val notificationChannelGroup = buildChannelGroup(groupId, groupName)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannelGroup(notificationChannelGroup)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createChannel(context: Context) {
        val groupId = context.getString(R.string.service_notif_group_id)
        val channelId = context.getString(R.string.service_notif_channel_id)
        val channelName = context.getString(R.string.service_notif_channel_name)
        val notificationChannel = buildChannel(groupId, channelId, channelName)
        notificationChannel?.let {
            // Channel setup: the description comes from resources, there is no sound, a light
            // colour of 0 turns lights off, and there is no vibration and no badge.
            configureChannel(notificationChannel, context.getString(R.string.service_notif_channel_desc), null, 0, false, false )
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel!!)
    }

    @SuppressLint("NewApi")
    @RequiresApi(api = Build.VERSION_CODES.O)
    fun buildChannelGroup(groupId: String, groupName: String): NotificationChannelGroup {
        return NotificationChannelGroup(groupId, groupName)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createNotificationChannels(context: Context) {
        // The group has to come first, because createChannel assigns the channel to that group id.
        createChannelGroup(context)
        createChannel(context)
    }

    /**
     * Only NOTIFICATION_ID is cancelled. Notifications that showNotification posted under other
     * ids stay visible.
     */
    fun cancelNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun configureChannel(channel: NotificationChannel, desc: String?, sound: Uri?, lightColor: Int, vibrate: Boolean, showBadge: Boolean) {
        // A null or empty desc leaves the channel's existing description unchanged.
        if (desc != null && desc.isNotEmpty()) {
            channel.description = desc
        }
        // 0 means no light. Any other value turns lights on with that colour.
        if (lightColor == 0) {
            channel.lightColor = lightColor
            channel.enableLights(false)
        } else {
            channel.lightColor = lightColor
            channel.enableLights(true)
        }
        if (vibrate) {
            // Android reads the pattern as a 100 ms wait, then 100 ms of vibration.
            channel.vibrationPattern = longArrayOf(100, 100)
            channel.enableVibration(true)
        } else {
            channel.vibrationPattern = null
            channel.enableVibration(false)
        }
        // A null sound leaves the channel silent.
        channel.setSound(sound, null)
        channel.setShowBadge(showBadge)
        // Importance and lock-screen visibility are overwritten no matter what the caller
        // configured: default importance, and full content shown on the lock screen.
        channel.importance = NotificationManager.IMPORTANCE_DEFAULT
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    fun showNotification(context: Context, notificationId: Int, largeIcon: Int, smallIcon: Int, title: String, message: String, extendedMessage: String = ""){

        // The channel id comes from resources, so it must match createChannel. On Android O and
        // later, the system does not show notifications for a channel that was never created.
        val b = NotificationCompat.Builder(context, context.getString(R.string.service_notif_channel_id))
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createContentIntent(context))
                .setGroup(context.getString(R.string.service_notif_group_id))
                .setOngoing(true)
                .setDeleteIntent(createDeleteIntent(context))

        // The default empty extendedMessage keeps single-line text. Any other value makes the
        // notification expandable with the longer text.
        if(extendedMessage.isNotEmpty()) {
            b.setStyle(NotificationCompat.BigTextStyle()
                    .bigText(extendedMessage))
        }

        val n: Notification = b.build()
        // FLAG_AUTO_CANCEL is added to the built notification, so tapping it dismisses it.
        n.flags = n.flags or Notification.FLAG_AUTO_CANCEL
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        mNotificationManager.notify(notificationId, n)
    }

    fun showDefaultNotification(context: Context, largeIcon: Int, smallIcon: Int, title: String, message: String, extendedMessage: String = ""){
        showNotification(context, NOTIFICATION_ID, largeIcon, smallIcon, title, message, extendedMessage)
    }

    companion object {
        const val NOTIFICATION_ID = 0xcafe

        fun createContentIntent(context: Context): PendingIntent {
            val notificationIntent = Intent(context, DigistatGateway::class.java)
            // CLEAR_TOP with SINGLE_TOP brings back an existing DigistatGateway instance instead
            // of stacking a new one.
            notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        }

        fun createDeleteIntent(context: Context): PendingIntent {
            // setPackage restricts the swipe broadcast to receivers inside this app's own package.
            val swipeIntent = Intent("com.dorsaza.app.digistatgateway.notification_status_swipe")
            swipeIntent.setPackage(context.packageName)
            return PendingIntent.getBroadcast(context, 0, swipeIntent, PendingIntent.FLAG_MUTABLE)
        }

        /**
         * Differs from showNotification: no group, not ongoing, default lights, and a vibration
         * pattern holding only a zero delay, so there is no vibration. The caller decides how to
         * post the result.
         */
        fun buildNotification(context: Context, largeIcon: Int, smallIcon: Int, title: String, message: String, extendedMessage: String = "") : Notification {

            val b = NotificationCompat.Builder(context, context.getString(R.string.service_notif_channel_id))
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createContentIntent(context))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setDeleteIntent(createDeleteIntent(context))
                .setVibrate(longArrayOf(0L))

            if(extendedMessage.isNotEmpty()) {
                b.setStyle(NotificationCompat.BigTextStyle()
                    .bigText(extendedMessage))
            }

            val n: Notification = b.build()
            n.flags = n.flags or Notification.FLAG_AUTO_CANCEL
            return n
        }
    }
}
