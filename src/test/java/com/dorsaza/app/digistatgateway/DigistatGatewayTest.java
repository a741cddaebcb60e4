/*
 * Starts the main activity from the app's launcher intent under Robolectric and checks which
 * fragment sits in the container. That is the patient home by default, the expert home when expert
 * mode is saved, and the About screen, from which back returns home. It also checks that the
 * activity starts the gateway service. This happens at once when every requested permission is
 * granted, or otherwise after the permission answer arrives. Fragment changes are only visible
 * after the main looper is idled.
 */
package com.dorsaza.app.digistatgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import com.dorsaza.app.digistatgateway.service.DigistatGatewayService;
import com.dorsaza.app.digistatgateway.ui.fragment.AboutFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.MainExpertFragment;
import com.dorsaza.app.digistatgateway.ui.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigistatGatewayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * When granted is true, every permission the manifest requests is held before the activity
     * exists; setup then runs create, start and resume in turn.
     */
    private DigistatGateway launch(boolean granted) throws Exception {
        if (granted) {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(DigistatGateway.class, launcher).setup().get();
    }

    /**
     * Returns the fragment currently in the container, or null when there is none, so the
     * instanceof checks fail rather than throw.
     */
    private Object screen(DigistatGateway gateway) {
        return gateway.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void launcherIntentShowsThePatientHomeAndStartsTheService() throws Exception {
        DigistatGateway gateway = launch(true);

        assertTrue(screen(gateway) instanceof MainFragment);
        assertEquals(app.getString(R.string.tile_event), ((TextView) gateway.findViewById(R.id.txt_top_left)).getText().toString());
        // Takes the first service start the shadow recorded; the test expects it to be the gateway
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DigistatGatewayService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void expertModeShowsTheExpertHome() throws Exception {
        // Saved before the launch so the setting is already in place when the activity builds its
        // first screen.
        new PreferenceManager(app).setExpertMode(true);

        assertTrue(screen(launch(true)) instanceof MainExpertFragment);
    }

    @Test
    public void serviceStartsAfterThePermissionAnswer() throws Exception {
        DigistatGateway gateway = launch(false);

        // With nothing granted, the activity must have asked for permissions, which the shadow
        // records with its request code.
        assertTrue(shadowOf(gateway).getLastRequestedPermission() != null);
        // Robolectric lists the screens' binding among the started services: only a start counts.
        shadowOf(app).clearStartedServices();
        // Answers with empty arrays, the form an interrupted request takes; the test expects the
        // service to start even on this answer.
        gateway.onRequestPermissionsResult(shadowOf(gateway).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertEquals(DigistatGatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backLeavesAScreenForTheHome() throws Exception {
        DigistatGateway gateway = launch(true);
        gateway.openAbout();
        // Fragment transactions run on the main looper, so it is idled before the container is
        // inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen(gateway) instanceof AboutFragment);

        gateway.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen(gateway) instanceof MainFragment);
    }
}
