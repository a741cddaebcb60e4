/*
 * Robolectric tests of BleFragment. A host activity supplies a BleService, and a fragment subclass
 * records every connection state it receives. One test checks that a fragment added to the host
 * has its entity, the host's service and one initial state. The other checks that a fragment
 * without an entity is refused when it is added.
 */
package ch.sysatec.ble.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.core.BleServiceObserver;
import ch.sysatec.ble.lib.scanner.BasicDiscoveredEntity;

@RunWith(RobolectricTestRunner.class)
public class BleFragmentTest {

    public static class Host extends FragmentActivity implements BleServiceInterface {
        /**
         * Created once per activity, so the test can compare this exact instance with assertSame.
         */
        final BleService service = Robolectric.setupService(BleService.class);

        @Override
        public BleService getBleService() {
            return service;
        }
    }

    public static class Screen extends BleFragment {
        final List<ConnectionState> states = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, @NonNull ConnectionState state) {
            // Records each state in arrival order, so the test can count the states and check each
            // one.
            states.add(state);
        }
    }

    @Test
    public void screenGetsItsEntityAndTheHostServiceStateWhenResumed() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BasicDiscoveredEntity entity = new BasicDiscoveredEntity("VSM", "00:11:22:33:44:55", -50, null);
        Screen screen = BleFragment.newInstance(entity, Screen.class);
        host.getSupportFragmentManager().beginTransaction().add(screen, "ble").commitNow();

        assertEquals(entity, screen.mEntity);
        assertSame(host.service, screen.mBleService);
        assertEquals(1, screen.states.size());
        // No connection was made, so the only state reported by the time commitNow returns is
        // GATT_DISCONNECTED.
        assertEquals(BleServiceObserver.ConnectionState.GATT_DISCONNECTED, screen.states.get(0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void screenWithoutAnEntityIsRefused() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // This Screen is built directly rather than through newInstance, so it has no entity, and
        // the IllegalArgumentException is expected during commitNow.
        host.getSupportFragmentManager().beginTransaction().add(new Screen(), "ble").commitNow();
    }
}
