package com.dorsaza.app.digistatgateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric the way Android would, and nothing more: the application from
 * the manifest, the launcher activity from its launcher intent with its permissions and exact
 * alarms granted (each alarm fires when it comes due) on a device with Bluetooth on, the
 * service that the activity starts, and the binding it asks for. It keeps the app running for
 * -Dseconds (default 10), prints the texts shown on the screen and saves a screenshot to
 * target/start-screen.png. -Dserver.host and -Dserver.port, when given, are written to the app's
 * settings first, as the settings screen would.
 *
 * mvn -B test -Dtest=StartApp -Dseconds=10 [-Dserver.host=127.0.0.1 -Dserver.port=56001]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        // The owner allows the gateway's exact alarms ("alarms and reminders") as its permissions,
        // and has the device's Bluetooth on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // As on a device without managed configuration: no restrictions (Robolectric answers null).
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        String host = System.getProperty("server.host");
        if (host != null) {
            PreferenceManager settings = new PreferenceManager(app);
            settings.setServerHost(host);
            settings.setServerPort(Integer.parseInt(System.getProperty("server.port", "56001")));
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<DigistatGateway> activity = Robolectric.buildActivity(DigistatGateway.class, launcher).create();

        // Android creates the service that the activity started and connects the binding.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<DigistatGatewayService> service =
                Robolectric.buildService(DigistatGatewayService.class, started).create().startCommand(0, 1);
        ComponentName component = new ComponentName(app, DigistatGatewayService.class);
        IBinder binder = service.get().onBind(started);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        // Android connects the bindings that the screens asked for before the service existed.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(component, binder);
        }
        activity.start().resume().visible();

        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Android fires each alarm when it comes due (the app's alarms are all on the wall clock).
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("service running: " + DigistatGatewayService.Companion.isRunning());
        View screen = activity.get().getWindow().getDecorView();
        System.out.println("screen texts:");
        printTexts(screen);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last message: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
        activity.pause().stop().destroy();
        service.destroy();
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
