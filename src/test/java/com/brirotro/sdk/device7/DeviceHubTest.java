/*
 * Tests DeviceHub, the singleton that hands out one handler per device: the handler class each
 * model gets, that asking again for the same device returns the same handler, that a device with
 * no name and no model is refused, and that an empty serial reply fails an ECG patch's connection.
 * Each test initialises VitalClient first.
 */
package com.brirotro.sdk.device7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.CommandFactory;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceHubTest {

    /**
     * Runs after each test to unregister the DeviceManager receiver, so no registration carries
     * into the next test.
     */
    @After
    public void unregisterTheAojReceiver() {
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /**
     * Builds a device whose name is the model name and the MAC joined by a slash, with the model
     * set explicitly.
     */
    private static Device device(String mac, DeviceModel model) {
        Device device = new Device(mac, model.name() + "/" + mac, -50);
        device.setModel(model);
        return device;
    }

    @Test
    public void eachDeviceGetsOneHandlerOfItsModelsKindThatWatchesIt() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        DeviceHub hub = DeviceHub.getInstance();

        DeviceMaster oximeter = hub.getDeviceHandler(device("AA:BB:CC:DD:EE:11", DeviceModel.Checkme_O2));
        DeviceMaster patch = hub.getDeviceHandler(device("AA:BB:CC:DD:EE:12", DeviceModel.VV330));
        DeviceMaster pressure = hub.getDeviceHandler(device("AA:BB:CC:DD:EE:13", DeviceModel.BP5S));

        assertEquals(CheckmeO2DeviceSession.class, oximeter.getClass());
        assertEquals(EcgDeviceMaster.class, patch.getClass());
        assertEquals(Bp5sDeviceMaster.class, pressure.getClass());
        assertSame(hub.getWatchDog(), patch.watchDog);
        // A new Device object with the same address, name and model receives the existing handler,
        // not a second one.
        assertSame(patch, hub.getDeviceHandler(device("AA:BB:CC:DD:EE:12", DeviceModel.VV330)));
        // Releasing each device keeps the singleton hub from carrying these handlers into later
        // tests.
        hub.releaseDevice(oximeter.getDevice());
        hub.releaseDevice(patch.getDevice());
        hub.releaseDevice(pressure.getDevice());
    }

    @Test
    public void aNamelessDeviceOfNoKnownModelIsRefused() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        // One-element arrays let the anonymous listeners store a value that the test then reads.
        int[] code = {0};
        DeviceHub.getInstance().connectDevice(new Device("AA:BB:CC:DD:EE:14", null, -50), null, new BluetoothConnectListener() {
            @Override
            public void onError(Device device, int errorCode, String message) {
                code[0] = errorCode;
            }
        }, false);

        // The error is asserted right after connectDevice returns, so it has been reported
        // synchronously.
        assertEquals(3106, code[0]);
    }

    @Test
    public void aPatchThatAnswersAnEmptySerialFailsItsConnection() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device device = device("AA:BB:CC:DD:EE:15", DeviceModel.VV330);
        EcgDeviceMaster patch = (EcgDeviceMaster) DeviceHub.getInstance().getDeviceHandler(device);
        Callback[] serialReply = {null};
        // The subclass keeps the callback of the command it creates and then builds the command as
        // usual, so the test can answer the serial request itself.
        patch.commandFactory = new CommandFactory() {
            @Override
            public RealCommand createCommand(Device d, CommandRequest request, Callback callback) {
                serialReply[0] = callback;
                return super.createCommand(d, request, callback);
            }
        };
        int[] code = {0};
        patch.readSerialNumber(new BluetoothConnectListener() {
            @Override
            public void onError(Device d, int errorCode, String message) {
                code[0] = errorCode;
            }
        }, null);

        // The patch answers with an empty sn value, which readSerialNumber turns into error 4002
        // on the listener.
        serialReply[0].onComplete(Collections.singletonMap("sn", ""));

        assertEquals(4002, code[0]);
        DeviceHub.getInstance().releaseDevice(device);
    }
}
