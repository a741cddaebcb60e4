package com.dorsaza.app.digistatgateway.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.HospitalServer;

/**
 * Starts the app from its launcher intent with its permissions granted, creates the service that
 * the activity starts and hands its binder to the binding, as Android would. The screen tests
 * extend it.
 */
abstract class GatewayScreens {

    /** The wearable stack's vital-signs client keeps its receiver between tests otherwise. */
    @After
    public void releaseDeviceClient() {
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    static DigistatGateway launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Android hands an app without managed configuration an empty bundle.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<DigistatGateway> activity = Robolectric.buildActivity(DigistatGateway.class, launcher).create();
        Intent started = shadowOf(app).getNextStartedService();
        DigistatGatewayService service = Robolectric.buildService(DigistatGatewayService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DigistatGatewayService.class), service.onBind(started));
        activity.start().resume().visible();
        idle();
        activity.get().ensureServiceBound();
        idle();
        return activity.get();
    }

    /** The hospital server's stand-in on a free port. */
    static HospitalServer server() throws Exception {
        return new HospitalServer(0, new File("stubs/server/settings.xml"),
                new PrintStream(OutputStream.nullOutputStream())).start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment screen(DigistatGateway gateway) {
        return gateway.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
