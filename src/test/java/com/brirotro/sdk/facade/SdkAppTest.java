/*
 * Checks SdkApp start-up. After init, the session listeners in CallbackRegistry pass
 * characteristic notifications to the protocol code, and the decoded result reaches settings
 * listeners on the main thread. A second test expects a guarded call to throw for the test
 * application.
 */
package com.brirotro.sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.SessionBroadcaster;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkAppTest {

    @Test
    public void theStartedSdkHandsTheWatchesNotificationsToTheProtocolLibrary() {
        // Static state is cleared so that getInstance builds a new registry and init runs again,
        // even if another test in the same process has already started the SDK.
        CallbackRegistry.instance = null;
        SdkApp.initialized = false;
        List<String> heard = new ArrayList<>();
        // The proxy records every callback name with its arguments, so whichever listener method
        // the library calls shows up in heard.
        CallbackRegistry.getInstance().addSettingsListener((DeviceEventCallbacks.DeviceEventListener) Proxy.newProxyInstance(
                DeviceEventCallbacks.DeviceEventListener.class.getClassLoader(),
                new Class<?>[]{DeviceEventCallbacks.DeviceEventListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));

        SdkApp.setApplication(RuntimeEnvironment.getApplication());
        SdkApp.init();

        // The watch could not count its activities (code 203, an event with result 1), in a packet
        // shorter than the 20 bytes the library reads.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        characteristic.setValue(new byte[]{(byte) 203, 0, 0, 1, 0});
        // Every registered session listener gets the characteristic, and the gatt argument is null
        // because no connection exists.
        for (SessionBroadcaster.SessionListener listener : CallbackRegistry.getInstance().getSessionListeners()) {
            listener.onCharacteristicChanged(null, characteristic);
        }
        // The decoded callback is posted to the main thread and only runs when the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback is expected, onGetActivityCount with a single null argument, since
        // the failed count carries no value.
        assertEquals(List.of("onGetActivityCount [null]"), heard);
    }

    @Test(expected = RuntimeException.class)
    public void guardedCallsRefuseThisApp() {
        SdkApp.setApplication(RuntimeEnvironment.getApplication());
        // setLogPath is expected to throw a RuntimeException for this test application.
        SdkGuard.setLogPath("/tmp");
    }
}
