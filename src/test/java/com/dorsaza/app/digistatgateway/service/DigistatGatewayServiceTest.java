/*
 * Starts DigistatGatewayService under Robolectric with an empty application-restrictions bundle
 * and checks both outcomes of its location requirement. Without permissions, it shows a toast,
 * stops itself and clears its running flag. With every requested permission granted, it runs in
 * the foreground, builds its wearable manager and returns itself from its local binder. It also
 * takes the notification-swipe broadcast back as a start command. The @After hook unregisters the
 * device SDK's receiver so that it does not outlive the test.
 */
package com.dorsaza.app.digistatgateway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DigistatGatewayServiceTest {

    @After
    public void releaseTheVitalSdksBluetoothReceiver() {
        // the caching driver's start inits the patch SDK, which registers a receiver of its own
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The running flag is static and outlives a service instance, so it is reset before each
     * start. The empty restrictions bundle is set before onCreate and onStartCommand run with
     * start id 1.
     */
    private ServiceController<DigistatGatewayService> start() {
        DigistatGatewayService.Companion.setRunning(false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        return Robolectric.buildService(DigistatGatewayService.class).create().startCommand(0, 1);
    }

    @Test
    public void withoutLocationTheServiceStopsItself() {
        ServiceController<DigistatGatewayService> service = start();
        try {
            // This test grants no location permission, so the service refuses to run.
            assertEquals("Location is mandatory!", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertFalse(DigistatGatewayService.Companion.isRunning());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void withLocationItRunsInTheForegroundBindsAndTakesTheNotificationSwipe() throws Exception {
        // Grants every permission the manifest requests, the location ones included.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ServiceController<DigistatGatewayService> service = start();
        try {
            assertTrue(DigistatGatewayService.Companion.isRunning());
            // The foreground notification must carry this fixed id.
            assertEquals(51966, shadowOf(service.get()).getLastForegroundNotificationId());
            assertNotNull(service.get().getManager().getWearableManager());
            // The binder returned for a plain intent gives back this same service instance.
            assertSame(service.get(), ((DigistatGatewayService.LocalBinder) service.get().onBind(new Intent())).getService());

            // the swipe of the notification comes back to the service as its "message"
            shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent("com.dorsaza.app.digistatgateway.notification_status_swipe"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent swipe = shadowOf(app).getNextStartedService();
            assertEquals("com.dorsaza.app.digistatgateway.notification_status_swipe", swipe.getStringExtra("message"));
            // Feeding the captured intent back with start id 2 runs the service's swipe handling;
            // the test passes as long as that start command does not throw.
            service.withIntent(swipe).startCommand(0, 2);
        } finally {
            service.destroy();
        }
    }
}
