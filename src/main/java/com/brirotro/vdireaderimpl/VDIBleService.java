/*
 * Provides a bound Android service that clients reach through LocalBinder to get the running
 * instance, and that can be moved into or out of the foreground on demand. foreground shows the
 * notification given to setNotification. If none was given, it builds a minimal Bluetooth-icon
 * notification on the first call. background removes the notification. On Samsung devices onCreate
 * takes a partial wake lock, which onDestroy releases.
 */
package com.brirotro.vdireaderimpl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.brirotro.vdiutility.viLog;

public class VDIBleService extends Service {

    public static final String LOG_TAG = "@@@VDIBleService";
    /**
     * Every startForeground call uses this id, so repeated foreground calls update the one
     * notification rather than adding another.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1231;
    private static final String FOREGROUND_CHANNEL_ID = "VDIBleService";

    public Notification notification = null;
    public PowerManager.WakeLock wakeLock;


    public void background() {
        // Passing true also removes the notification from the status bar.
        stopForeground(true);
    }


    /**
     * Uses the notification from setNotification if one was set earlier, otherwise a minimal
     * Notification created once and reused.
     */
    public void foreground() {
        if(notification == null) {
            // Channels need API 26 or later. The id also serves as the visible channel name, and
            // creating a channel that already exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID,
                    FOREGROUND_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            notification = new Notification.Builder(this, FOREGROUND_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build();
        }
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    // Binder handed out to local clients
    public class LocalBinder extends Binder {
        public VDIBleService getService() {
            return VDIBleService.this;
        }
    }
    public final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        viLog.i(LOG_TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        viLog.i(LOG_TAG, "onCreate");
        super.onCreate();
        // Only Samsung devices get the wake lock automatically. acquireWakeLock is public, so
        // other code can take it on any device.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            acquireWakeLock();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);

        // The lock is released before the field is cleared, so a later acquireWakeLock builds a
        // fresh lock.
        releaseWakeLock();
        if (wakeLock != null)
            wakeLock = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, with a null
        // intent, which this method ignores anyway.
        return START_STICKY;
    }

    public void setNotification(Notification noti) {
        notification = noti;
    }

    public final void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
        }
        // Wake locks are reference counted by default. The isHeld check keeps repeated calls from
        // stacking acquires that a single release would not undo.
        if(!wakeLock.isHeld()) {
            viLog.i(LOG_TAG, "call acquireWakeLock");
            wakeLock.acquire();
        }
    }

    public final boolean isHuaweiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    public final void releaseWakeLock() {
        // The null and isHeld checks mean that calling this before any acquire, or twice in a row,
        // does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            viLog.i(LOG_TAG, "call releaseWakeLock");
            wakeLock.release();
        }
    }
}
