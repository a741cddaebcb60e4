/*
 * Drives the BLE service through its lifecycle under Robolectric. The service is created and
 * reached through its local binder, then sent to the foreground twice: first with its own
 * notification and then with one the caller supplies. It then takes a wake lock and is destroyed.
 * The order matters, because destroying the service must both end the foreground state and release
 * the lock taken just before.
 */
package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VDIBleServiceTest {

    @Test
    public void boundServiceGoesForegroundAndHoldsItsWakeLockUntilDestroyed() {
        ServiceController<VDIBleService> controller = Robolectric.buildService(VDIBleService.class).create();
        VDIBleService service = ((VDIBleService.LocalBinder) controller.get().onBind(new Intent())).getService();

        // with none set, it goes foreground with its own, on a channel and with an icon, as the platform requires
        service.foreground();
        Notification own = shadowOf(service).getLastForegroundNotification();
        assertNotNull(own.getSmallIcon());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(own.getChannelId()));

        // A bare Notification with no channel or icon; the assertions only check that the service
        // hands this exact object and its fixed id to the platform.
        Notification notification = new Notification();
        service.setNotification(notification);
        service.foreground();
        assertEquals(VDIBleService.FOREGROUND_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());

        // Taken after the foreground calls so the destroy step below has a held lock to release.
        service.acquireWakeLock();
        assertTrue(service.wakeLock.isHeld());
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // The shadow reports the latest wake lock created in the test, so nothing after
        // acquireWakeLock may create another for this check to concern the service's lock.
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
