/*
 * Drives a CheckmeDevice through Robolectric's shadowed GATT as if a Checkme O2 oximeter were on
 * the other end. The setup turns Bluetooth on with the needed permissions and initialises the SDK
 * singletons. connectedOximeter connects through DeviceHub, adds the oximeter's service to the
 * shadowed GATT, answers the device-info request, and waits until the device is ready. Each test
 * then answers the polled real-time requests with packets built by reply, which answer feeds in
 * 20-byte notifications, and checks the parameters and battery the device keeps. await idles the
 * main looper and sleeps between checks so that posted work and callbacks can progress.
 */
package com.brirotro.sdk.checkme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.common.ble.BleConstants;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Checkme O2 on Robolectric's shadowed GATT answers the session's commands as the oximeter does. */
@RunWith(RobolectricTestRunner.class)
public class CheckmeO2LiveDataTest {
    static final String MAC = "AA:BB:CC:DD:EE:21";
    /**
     * Copy-on-write, because the connect listener may add events off the test thread while await
     * reads the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Device device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;
    /**
     * The request array last answered; awaitRequest compares against it by reference, so the same
     * write is never answered twice.
     */
    byte[] answered;

    @Before
    public void bluetoothOn() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The checker keeps the first context it sees; each test has an application of its own.
        Field checker = BleRuntimeChecker.InternalSingleInstance.class.getDeclaredField("runtimeChecker");
        checker.setAccessible(true);
        // Nulling the static lets the next init store this test's application.
        checker.set(null, null);
        VitalClient.getInstance().init(app);
        // The BLE manager is initialised with the same application after VitalClient.
        BleDeviceManager.getInstance().init(app);
    }

    @After
    public void release() {
        if (device != null) {
            // The shadowed GATT reports a disconnect at once, inside the disconnect call; a real one reports it later.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
            DeviceHub.getInstance().releaseDevice(device);
        }
        // Unregisters the Bluetooth receiver that VitalClient.init registered, so it doesn't carry
        // over into later tests.
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    /**
     * Tries up to 300 rounds; each advances the main looper by 100 ms and sleeps 10 ms of real
     * time. That is about 3 s of real time and 30 s of looper time before the assertion prints the
     * events.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("events: " + events, condition.getAsBoolean());
    }

    /** A reply packet: 0x55, command 0x00/0xFF (0x01/0xFE for an error), number 0, length, payload, CRC8. */
    static byte[] reply(boolean error, byte[] payload) {
        // The length goes little-endian into bytes 5 and 6. copyOf pads the packet to 8 + payload
        // length, leaving room for the payload from byte 7 and the CRC in the last byte; a 36-byte
        // payload gives a 44-byte packet.
        byte[] packet = Arrays.copyOf(new byte[]{0x55, (byte) (error ? 1 : 0), (byte) (error ? 0xFE : 0xFF), 0, 0,
                (byte) payload.length, (byte) (payload.length >> 8)}, 8 + payload.length);
        // The payload starts right after the seven header bytes.
        System.arraycopy(payload, 0, packet, 7, payload.length);
        // The CRC8 covers every byte before the last one.
        packet[packet.length - 1] = (byte) CRC8.crc8(Arrays.copyOf(packet, packet.length - 1));
        return packet;
    }

    /**
     * Lets the tests write unsigned values such as 0xFF without casts; each int keeps only its low
     * 8 bits.
     */
    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Waits for a new request of this command byte. */
    void awaitRequest(int command) throws InterruptedException {
        await(() -> {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            // Byte 1 of a request is its command. The reference check skips the array that was
            // already answered.
            return written != null && written != answered && (written[1] & 0xFF) == command;
        });
    }

    /** Waits for a new request of this command byte, then notifies the packet in chunks of 20 bytes. */
    void answer(int command, byte[] packet) throws InterruptedException {
        awaitRequest(command);
        // The write is recorded before notifying, so the next answer call waits for a fresh
        // request.
        answered = shadowOf(gatt).getLatestWrittenBytes();
        // A 44-byte packet goes out as three notifications of 20, 20 and 4 bytes, which the
        // session has to join into one packet.
        for (int i = 0; i < packet.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20)));
            // The SDK's registered GATT callback is called directly, standing in for a
            // notification from the oximeter.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    CheckmeDevice connectedOximeter() throws InterruptedException {
        device = new Device(MAC, "O2 1234", -55);
        device.setModel(DeviceModel.Checkme_O2);
        CheckmeDevice oximeter = new CheckmeDevice(device);
        oximeter.start();
        DeviceHub.getInstance().connect(device, new BleConnectOptions.Builder().build(), new BluetoothConnectListener() {
            @Override
            public void onDeviceReady(Device device) {
                events.add("ready");
            }

            @Override
            public void onError(Device device, int code, String message) {
                events.add("error " + code + " " + message);
            }
        });
        // The GATT object exists only once the manager has begun connecting, and the shadow calls
        // below need it.
        await(() -> BleDeviceManager.getInstance().getBluetoothGatt(MAC) != null);
        gatt = BleDeviceManager.getInstance().getBluetoothGatt(MAC);
        // Builds the service the session expects: a write-without-response characteristic for
        // requests and a notify characteristic.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(CheckmeO2Constants.UUID_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CheckmeO2Constants.UUID_CHARACTERISTIC_WRITE_NO_RESPONSE),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UUID.fromString(CheckmeO2Constants.UUID_CHARACTERISTIC_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor gives the session somewhere to write when it enables
        // notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reporting the connection lets service discovery find the service added above.
        shadowOf(gatt).notifyConnection(MAC);
        // Registers the GATT device as connected with the shadowed BluetoothManager, so queries of
        // connected devices include it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        // Command 0x14 is answered with JSON whose SN the first test reads back from the device's
        // extras.
        answer(0x14, reply(false, "{\"BranchCode\":\"21070000\",\"SN\":\"2207001\"}".getBytes(StandardCharsets.UTF_8)));
        // The device reports ready only after this info reply has been handled.
        await(() -> events.contains("ready"));
        return oximeter;
    }

    @Test
    public void thePolledRealTimeReplyBecomesSpo2PulseAndBatteryAtTheDevice() throws Exception {
        CheckmeDevice oximeter = connectedOximeter();
        assertEquals("2207001", device.getExtras().get("SN"));

        // SpO2 97, pulse 72, battery 80, charging, PI 2.5, lead byte, id, 24 wave points
        byte[] payload = Arrays.copyOf(bytes(97, 72, 0, 80, 1, 25, 1, 0, 0, 0, 24, 0), 12 + 24);
        // 0x1B is the real-time request the device keeps polling.
        answer(0x1B, reply(false, payload));
        // The reply is handled asynchronously, so the test waits for SpO2 to appear before
        // asserting.
        await(() -> oximeter.getParams().get(ParamName.SPO2) != null);

        assertEquals(97, oximeter.getParams().get(ParamName.SPO2).getValue());
        assertEquals(72, oximeter.getParams().get(ParamName.HR).getValue());
        assertEquals(80, oximeter.getBattery());
    }

    @Test
    public void anErrorReplyOrAnUnreadablePulseGivesNoReadingAndPollingGoesOn() throws Exception {
        CheckmeDevice oximeter = connectedOximeter();

        // the oximeter reports a CRC error (ErrorCode.ERR_CRC) of the request
        answer(0x1B, reply(true, bytes(1, 0, 0, 0)));
        // no pulse (0xFFFF), no SpO2: the next poll's reply shows nothing
        answer(0x1B, reply(false, bytes(0, 0xFF, 0xFF, 60, 0, 0, 0, 0, 0, 0, 0, 0)));
        // A new 0x1B request shows polling went on after both replies, and the previous reply has
        // been taken in by then.
        awaitRequest(0x1B);
        // An SpO2 of 0 stores nothing, while the battery byte of 60 is still kept.
        assertNull(oximeter.getParams().get(ParamName.SPO2));
        assertEquals(60, oximeter.getBattery());
        // SpO2 95 with pulse still 0xFFFF, so SpO2 gets stored and HR stays absent.
        answer(0x1B, reply(false, bytes(95, 0xFF, 0xFF, 60, 0, 0, 0, 0, 0, 0, 0, 0)));
        await(() -> oximeter.getParams().get(ParamName.SPO2) != null);

        assertEquals(95, oximeter.getParams().get(ParamName.SPO2).getValue());
        assertNull(oximeter.getParams().get(ParamName.HR));
        assertEquals(60, oximeter.getBattery());
    }
}
