/*
 * Checks that once SdkApp attaches the application, only a Bluetooth state change to STATE_ON
 * reaches the connect-state listener, as onPhoneBlueToothSwitchOpen. A dynamic proxy replaces
 * ConnectStateHelper.instance and records the name of every method called on it, so any other
 * callback would show up in calls.
 */
package com.brirotro.sdk.bind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.connect.ConnectStateListener;
import com.brirotro.sdk.facade.SdkApp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindSetupTest {

    @Test
    public void onlyThePhonesBluetoothComingOnAsksForTheBoundWatch() {
        List<String> calls = new ArrayList<>();
        // The proxy handler returns null for every method, which is fine as long as the listener's
        // methods return void.
        ConnectStateHelper.instance = (ConnectStateListener) Proxy.newProxyInstance(ConnectStateListener.class.getClassLoader(),
                new Class<?>[]{ConnectStateListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        Application app = RuntimeEnvironment.getApplication();
        // Clears the static receiver field before attachApplication runs, so that field's state
        // from any earlier test doesn't carry over.
        BindSetup.bluetoothReceiver = null;
        SdkApp.setApplication(app);
        SdkApp.attachApplication();

        // TURNING_ON and OFF are sent first to show they produce no call; only the final STATE_ON
        // does.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // Robolectric queues broadcasts on the main looper, so they reach the receiver only when
        // it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The static is reset before the assertion, so a failing test doesn't leave the proxy
        // installed for later tests.
        ConnectStateHelper.instance = null;

        assertEquals(List.of("onPhoneBlueToothSwitchOpen"), calls);
    }
}
