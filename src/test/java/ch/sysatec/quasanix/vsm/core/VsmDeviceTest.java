/*
 * Robolectric tests for VsmDevice running over a real BleService, with the GATT link played by
 * Robolectric shadows. connect() builds the SBS service with its OUT and IN characteristics and
 * drives the connection callback, and notifyOut() injects device frames on OUT. The written bytes
 * are read back from the shadow GATT. The tests cover the ready state, parameter reads, firmware
 * transfer in chunks from files and from awkward streams, stream decoding and resync, disconnect,
 * connection timeout, bonding after an authentication failure, and how the command queue handles a
 * command that cannot start.
 */
package ch.sysatec.quasanix.vsm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.core.BleServiceObserver;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.commands.WriteCharConfig;
import ch.sysatec.ble.lib.events.commands.WriteCharValue;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.utils.GattAttributes;
import com.quasanix.android.fw_update.FWInstallListener;
import com.quasanix.android.fw_update.SimpleFWUpdateInstaller;
import ch.sysatec.quasanix.vsm.ble.utils.QuasanixUuid;
import ch.sysatec.quasanix.vsm.dfu.DfuController;
import ch.sysatec.quasanix.vsm.dfu.TransferSettings;
import ch.sysatec.quasanix.vsm.parameters.Parameter;
import ch.sysatec.quasanix.vsm.parameters.ParameterController;
import ch.sysatec.quasanix.vsm.parameters.ParameterListener;
import ch.sysatec.quasanix.vsm.protocol.stream.StreamValue;
import ch.sysatec.quasanix.vsm.protocol.stream.units.HeartRate;
import ch.sysatec.quasanix.vsm.stream.StreamListener;

@RunWith(RobolectricTestRunner.class)
public class VsmDeviceTest {
    /**
     * Every test connects to this one address, and connect() looks the shadow device up by it
     * again.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private VsmDevice vsm;
    private BleService service;

    @Before
    public void setUp() throws Exception {
        // VsmDevice is a singleton, so its instance is cleared by reflection before each test;
        // without this, state and listeners from one test would leak into the next.
        Field instance = VsmDevice.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        vsm = VsmDevice.sharedInstance();
        // The service must be initialized before it is handed to the device, which then follows
        // its connection events.
        service = Robolectric.setupService(BleService.class);
        assertTrue(service.initialize(RuntimeEnvironment.getApplication()));
        vsm.setBleService(service);
    }

    /**
     * These are set only by connect(), so notifyOut() and the write checks need connect() to run
     * first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic out;
    private BluetoothGattCharacteristic in;

    /** Connects through the BleService as EverionDevice does and runs the GATT callbacks. */
    private void connect() {
        // OUT notifies and carries a CCCD for turning notifications on, while IN takes writes
        // without response.
        BluetoothGattService sbs = new BluetoothGattService(QuasanixUuid.SERVICE_SBS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        out = new BluetoothGattCharacteristic(QuasanixUuid.CHAR_SBS_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addDescriptor(new BluetoothGattDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC, 0));
        in = new BluetoothGattCharacteristic(QuasanixUuid.CHAR_SBS_IN, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        sbs.addCharacteristic(out);
        sbs.addCharacteristic(in);

        // The state turns CONNECTING at once, before any GATT callback has run.
        assertTrue(service.connect(ADDRESS, 0));
        assertEquals(VsmConnectionState.CONNECTING, vsm.state());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The first GATT the shadow device holds is the one the service opened in connect.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Both must be set before the connection callback, so that discovery finds SBS and the
        // CCCD write on OUT is accepted.
        shadowOf(gatt).addDiscoverableService(sbs);
        shadowOf(gatt).allowCharacteristicNotification(out);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idling 300 ms lets the queued discovery and notification setup finish, which is what
        // takes the device to ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Delivers bytes notified by the device on the OUT characteristic. */
    private void notifyOut(int... bytes) {
        // Taking ints lets the tests write byte values above 127, such as 200, without casts.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        out.setValue(value);
        // The change callback runs synchronously, so the asserts right after a call see its
        // effect.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, out);
    }

    @Test
    public void connectingReachesReadyOnceOutNotificationsAreOn() {
        connect();
        // Ready is reached only once notifications on OUT are on, which connect() achieves through
        // the allowed CCCD write.
        assertEquals(VsmConnectionState.CONNECTED_READY, vsm.state());
        assertTrue(vsm.isReady());
    }

    @Test
    public void parameterReadIsFramedOutAndItsResponseReachesTheListener() {
        connect();
        final List<Parameter> read = new ArrayList<>();
        vsm.parameterController().addListener(new ParameterListener() {
            public void onParameterRead(ParameterController c, Parameter p) { read.add(p); }
            public void onParameterReadError(ParameterController c, int id) { }
            public void onParameterWriteError(ParameterController c, int id, int errorCode) { }
            public void onParameterWritten(ParameterController c, int id) { }
        });

        assertTrue(vsm.parameterController().readRequest(11));
        // Bytes 3 and 4 carry the payload length low byte first (3, 0 gives 3), and the three-byte
        // payload ends with parameter id 11.
        assertArrayEquals(new byte[]{1, 0x01, 0x03, 3, 0, 0x03, 1, 11}, shadowOf(gatt).getLatestWrittenBytes());

        // The seven payload bytes end with id 11, a length of 2 and the value low byte first: 0x34
        // + 0x12 × 256 = 0x1234.
        notifyOut(7, 0x03, 0x03, 7, 0, 0x02, 1, 0, 11, 2, 0x34, 0x12);
        assertEquals(1, read.size());
        assertEquals(11, read.get(0).id());
        assertEquals(0x1234, read.get(0).valueAsShort());
    }

    @Test
    public void firmwareIsSentChunkByChunkOnEachAcknowledge() throws Exception {
        connect();
        // This makes the connection priority request made during the transfer succeed.
        shadowOf(gatt).setRequestConnectionPriorityResult(true);
        File bin = File.createTempFile("firmware", ".bin");
        // Each image byte equals its offset, so a written byte shows where in the image it came
        // from, such as 109 at offset 109.
        byte[] image = new byte[150];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        Files.write(bin.toPath(), image);
        final List<String> events = new ArrayList<>();
        SimpleFWUpdateInstaller installer = new SimpleFWUpdateInstaller(vsm.dfuController(), RuntimeEnvironment.getApplication());

        installer.installUpdate(Uri.fromFile(bin), new FWInstallListener() {
            public void onInstallProgress(long progress, long total) { events.add(progress + "/" + total); }
            public void onInstallFinished(boolean success) { events.add("finished " + success); }
            public void onUpdateCancel() { events.add("cancel"); }
            public void onUpdateDownloaded() { }
        });
        // After the start request and before any acknowledge the transfer stays Initiated.
        assertEquals(DfuController.TransferState.Initiated, vsm.dfuController().state());
        // start request: type 1, 150 bytes, identifier 0
        assertArrayEquals(new byte[]{1, 1, 0x06, 6, 0, 1, (byte) 150, 0, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());

        // The first acknowledge releases the first chunk of 110 bytes, which the device writes out
        // in 20-byte pieces.
        notifyOut(1, 0x03, 0x06, 2, 0, 4, 0);
        // the last 20-byte write of the first chunk ends with image bytes 90..109
        assertEquals(109, shadowOf(gatt).getLatestWrittenBytes()[19]);
        notifyOut(2, 0x03, 0x06, 2, 0, 4, 0);
        // The second acknowledge sends the remaining 40 bytes, whose last is image byte 149.
        assertEquals((byte) 149, shadowOf(gatt).getLatestWrittenBytes()[shadowOf(gatt).getLatestWrittenBytes().length - 1]);
        // The third acknowledge finds nothing left to send and ends the transfer.
        notifyOut(3, 0x03, 0x06, 2, 0, 4, 0);

        // Progress is reported as each chunk starts: 0 before the first, 110 after the first 110
        // bytes, 150 after the remaining 40, then success.
        assertEquals(Arrays.asList("0/150", "110/150", "150/150", "finished true"), events);
        assertEquals(DfuController.TransferState.Ended, vsm.dfuController().state());
    }

    @Test
    public void aStreamThatReadsAndSkipsShortStillSendsTheRightBytes() {
        connect();
        shadowOf(gatt).setRequestConnectionPriorityResult(true);
        byte[] image = new byte[150];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        Uri uri = Uri.parse("content://firmware/image.bin");
        // Reads and skips return at most 16 bytes each, so the controller must loop until it has
        // all it asked for.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image) {
            @Override
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 16)); }
            @Override
            public synchronized long skip(long n) { return super.skip(Math.min(n, 16)); }
        });
        DfuController dfu = vsm.dfuController();

        assertTrue(dfu.startTransferReq(RuntimeEnvironment.getApplication(), uri, TransferSettings.defaultSettings(0), 0));
        notifyOut(1, 0x03, 0x06, 2, 0, 4, 0);
        // the last 20-byte write of the first chunk ends with image bytes 90..109
        assertEquals(109, shadowOf(gatt).getLatestWrittenBytes()[19]);
        // Stopping and then restarting at 110 makes the controller skip ahead: with at most 16 per
        // skip that takes six calls of 16 and one of 14.
        dfu.stopTransferRequest();
        // resumed at 110, the one chunk left ends with image byte 149
        assertTrue(dfu.startTransferReq(RuntimeEnvironment.getApplication(), uri, TransferSettings.defaultSettings(0), 110));
        assertEquals((byte) 149, shadowOf(gatt).getLatestWrittenBytes()[shadowOf(gatt).getLatestWrittenBytes().length - 1]);
    }

    @Test
    public void aStreamThatReportsOnlyPartOfItsBytesAsAvailableIsSentWhole() {
        connect();
        shadowOf(gatt).setRequestConnectionPriorityResult(true);
        byte[] image = new byte[150];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        Uri uri = Uri.parse("content://firmware/parts.bin");
        // available() of a sequence counts only the part being read: 110 of the 150 bytes
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () ->
                new SequenceInputStream(new ByteArrayInputStream(image, 0, 110), new ByteArrayInputStream(image, 110, 40)));

        // The start request still declares all 150 bytes, so the length is not taken from the
        // first part's available() of 110.
        assertTrue(vsm.dfuController().startTransferReq(RuntimeEnvironment.getApplication(), uri, TransferSettings.defaultSettings(0), 0));
        // start request: type 1, 150 bytes, identifier 0
        assertArrayEquals(new byte[]{1, 1, 0x06, 6, 0, 1, (byte) 150, 0, 0, 0, 0}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void streamMessageReachesListenersAsPayloadAndAsRecords() {
        connect();
        final List<ByteBuffer> packets = new ArrayList<>();
        final List<StreamValue> values = new ArrayList<>();
        vsm.streamController().addListener(new StreamListener() {
            public void onStreamMessageReceived(ByteBuffer packet) { packets.add(packet); }
            public void onStreamValueReceived(StreamValue value) { values.add(value); }
        });

        // one HeartRate record: type 1, counter 0x10, time 0x20, value 72, quality 90
        notifyOut(9, 0x03, 0x05, 11, 0, 1, 0x10, 0, 0, 0, 0x20, 0, 0, 0, 72, 90);

        // The payload is 1 + 4 + 4 + 1 + 1 = 11 bytes: type, counter, time, value and quality,
        // with counter and time low byte first.
        assertEquals(1, packets.size());
        assertEquals(11, packets.get(0).array().length);
        // Each listener gets the same frame twice: once as the raw payload and once as the parsed
        // HeartRate record.
        assertEquals(1, values.size());
        assertEquals(StreamValue.UnitType.HeartRate, values.get(0).type);
        assertEquals(0x10, values.get(0).counter);
        assertEquals(72, ((HeartRate) values.get(0).unit).value);
    }

    @Test
    public void codecDropsFramesForOtherEndpointsAndResyncsAfterABadLength() {
        connect();
        final List<ByteBuffer> packets = new ArrayList<>();
        vsm.streamController().addListener(new StreamListener() {
            public void onStreamMessageReceived(ByteBuffer packet) { packets.add(packet); }
            public void onStreamValueReceived(StreamValue value) { }
        });

        notifyOut(1, 0x01, 0x05, 1, 0, 0x55);       // addressed to the main MCU
        notifyOut(2, 0x03, 0x05, 200, 0);           // length over 115, rejected
        notifyOut(3, 0x03, 0x05, 2, 0, 0x0A, 0x0B); // decoded again from a new frame
        // Only the third frame arrives: the first is for another endpoint, and the second is
        // rejected for its length, with the decoder starting again on the next frame.
        assertEquals(1, packets.size());
        assertArrayEquals(new byte[]{0x0A, 0x0B}, packets.get(0).array());
    }

    @Test
    public void aFrameWithAnEmptyPayloadLeavesTheNextFrameWhole() {
        connect();
        final List<ByteBuffer> packets = new ArrayList<>();
        vsm.streamController().addListener(new StreamListener() {
            public void onStreamMessageReceived(ByteBuffer packet) { packets.add(packet); }
            public void onStreamValueReceived(StreamValue value) { }
        });

        // A length of zero must still use up the whole header, or the next frame's bytes would be
        // read from the wrong place.
        notifyOut(4, 0x03, 0x01, 0, 0);             // a status frame with no payload
        notifyOut(5, 0x03, 0x05, 2, 0, 0x0A, 0x0B);
        assertEquals(1, packets.size());
        assertArrayEquals(new byte[]{0x0A, 0x0B}, packets.get(0).array());
    }

    @Test
    public void disconnectTellsTheDeviceThenDropsTheLink() {
        connect();
        assertTrue(vsm.disconnect());
        // Before the link drops, the device is sent a five-byte-payload frame addressed to
        // endpoint 0x01.
        assertArrayEquals(new byte[]{1, 0x01, 0x03, 5, 0, 0x01, 1, 0x2D, 1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(VsmConnectionState.DISCONNECTED, vsm.state());
        // Once the link reports disconnected, writes are refused rather than queued.
        assertFalse(vsm.queueWriteOp(new byte[]{1}));
    }

    @Test
    public void aConnectionThatNeverCompletesTimesOut() {
        final List<VsmConnectionState> errors = new ArrayList<>();
        vsm.addListener(new DefaultVsmDeviceObserver() {
            @Override
            public void onVsmDeviceConnectionError(VsmDevice device, VsmConnectionState error) { errors.add(error); }
        });
        // A timeout of 1000 and no connection callback: idling 1100 ms passes the deadline, so the
        // error fires exactly once.
        assertTrue(service.connect(ADDRESS, 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList(VsmConnectionState.ERROR_TIMEOUT), errors);
        assertEquals(VsmConnectionState.DISCONNECTED, vsm.state());
    }

    @Test
    public void aCccdWriteRefusedForAuthenticationBondsThenTurnsNotificationsOn() {
        connect();
        // The call with false leaves the device connected but not ready until the CCCD write goes
        // through.
        assertTrue(vsm.enableOutNotifications(false));
        assertEquals(VsmConnectionState.CONNECTED_NOT_READY, vsm.state());
        BluetoothGattDescriptor cccd = out.getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);
        // A write refused for insufficient authentication keeps the device not ready rather than
        // failing the connection.
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        assertEquals(VsmConnectionState.CONNECTED_NOT_READY, vsm.state());

        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(bonded);
        // The bond broadcast is delivered on the main looper, and the CCCD write made again after
        // bonding makes the device ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VsmConnectionState.CONNECTED_READY, vsm.state());
    }

    @Test
    public void aCommandThatCannotStartIsReportedAndTheQueueMovesOn() throws Exception {
        connect();
        final List<CommandStatus> errors = new ArrayList<>();
        service.registerObserver(new BleServiceObserver() {
            public void onAdapterStateChanged(BleAdapterState state) { }
            public void onBondingStateChanged(BluetoothDevice device, BondingState state) { }
            public void onConnectionStateChanged(BluetoothDevice device, ConnectionState state) { }
            public void onConnectionError(BluetoothDevice device, ConnectionErrorState state) { }
            public void onGattError(BluetoothDevice device, BleGattResponse response, int status) { }
            public void onGattResponse(BluetoothDevice device, BleGattResponse response) { }
            public void onCommandError(BluetoothDevice device, BleCommand command, CommandStatus status) { errors.add(status); }
        });
        final boolean[] started = {false};
        // This characteristic has no CCCD, so the notification setting written to it cannot start.
        BluetoothGattCharacteristic noCccd = new BluetoothGattCharacteristic(QuasanixUuid.CHAR_SBS_IN, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.queueCommand(WriteCharConfig.setNotification(noCccd, true), () -> { started[0] = true; return null; });
        service.queueCommand(new WriteCharValue(in, new byte[]{0x42}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE), null);

        // The command is reported as MissingDescriptor, its completion is never called, the next
        // write still goes out, and the queue ends empty.
        assertEquals(Arrays.asList(CommandStatus.MissingDescriptor), errors);
        assertFalse(started[0]);
        assertArrayEquals(new byte[]{0x42}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(0, service.pendingCommands());
    }
}
