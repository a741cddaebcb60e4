/*
 * Feeds frames into the shared VsmDevice as GATT notifications on the OUT characteristic and
 * checks what an EverionDevice's stream listener and parameter helper get back. setUp clears the
 * device singleton by reflection, builds the EverionDevice on the new instance and adds a listener
 * that collects decoded messages into received and error codes into errors. tearDown removes those
 * listeners again. The tests cover a two-record message, delivery after a disconnect, and the
 * errors for a truncated record and an unsupported stream version.
 */
package com.quasanix.android.decoder.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import ch.sysatec.ble.lib.events.responses.CharValueNotified;
import ch.sysatec.quasanix.vsm.ble.utils.QuasanixUuid;
import ch.sysatec.quasanix.vsm.core.VsmDevice;
import ch.sysatec.quasanix.vsm.parameters.Parameter;

import com.brirotro.sdk.callback.EverionDevice;
import com.brirotro.sdk.callback.ParameterReadCallback;
import com.quasanix.android.decoder.protocol.StreamParsedValue;
import com.quasanix.decoder.types.ValueType;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EverionStreamTest {

    /**
     * One element per delivered message: each holds one map per record, keyed by the value types
     * decoded from it.
     */
    private final List<List<Map<ValueType, StreamParsedValue>>> received = new ArrayList<>();
    /**
     * Error codes from onErrorReceived, kept in arrival order so a test can check their sequence.
     */
    private final List<Integer> errors = new ArrayList<>();
    private EverionDevice everion;

    @Before
    public void setUp() throws Exception {
        // A fresh wearable, so that no frame half-read by an earlier test is pending in its codec.
        Field instance = VsmDevice.class.getDeclaredField("mInstance");
        // The field is private and static, so reflection is needed to reach it; the null target in
        // the set call below is the rule for static fields.
        instance.setAccessible(true);
        instance.set(null, null);
        // The device is built on the instance that sharedInstance yields after the reset, so
        // notifications sent through sharedInstance reach it.
        everion = new EverionDevice(RuntimeEnvironment.getApplication(), VsmDevice.sharedInstance(), 20000);
        everion.addStreamListener(new StreamNativeListener() {
            public void onStreamValueReceived(List<Map<ValueType, StreamParsedValue>> parsedValues) {
                received.add(parsedValues);
            }

            public void onErrorReceived(int errorCode) {
                errors.add(errorCode);
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the stream listeners from the shared device, so the listener added in setUp no
        // longer collects frames.
        VsmDevice.sharedInstance().streamController().removeListeners();
    }

    /** A STREAM frame to the app, notified on the OUT characteristic as the BLE service hands it on. */
    private static void notifyStream(byte[] payload) {
        // Five header bytes precede the payload, so the 42-byte payload from
        // signalsAndPulseIntervals gives a 47-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
        // The fourth header byte carries the payload length cast to a byte, so the helper only
        // holds payloads of up to 255 bytes.
        frame.put((byte) 1).put((byte) 0x03).put((byte) 0x05).put((byte) payload.length).put((byte) 0).put(payload);
        notifyOut(frame.array());
    }

    private static void notifyOut(byte[] frame) {
        // A notify-only characteristic with the OUT UUID carries the frame; onGattResponse gets it
        // wrapped in a CharValueNotified from a fixed remote address, as a notification from the
        // link would arrive.
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(QuasanixUuid.CHAR_SBS_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.setValue(frame);
        VsmDevice.sharedInstance().onGattResponse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), new CharValueNotified(out));
    }

    /** Two records: signals (heart rate, respiration rate) at counter 100, pulse intervals at 101. */
    private static byte[] signalsAndPulseIntervals() {
        // Little-endian layout, 42 bytes in all: each record has a 10-byte header (stream id,
        // counter, time, entry count) and entries of id, value count and floats; record one is 10
        // + 6 + 6 = 22 bytes and record two is 10 + 10 = 20.
        ByteBuffer payload = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN);
        // Header of the first record: stream id 2, counter 100, time 1_700_000_000, followed by
        // two entries.
        payload.put((byte) 2).putInt(100).putInt(1_700_000_000).put((byte) 2);
        payload.put((byte) 6).put((byte) 1).putFloat(72f);
        payload.put((byte) 12).put((byte) 1).putFloat(16f);
        // Header of the second record: stream id 4, counter 101, one entry carrying two floats.
        payload.put((byte) 4).putInt(101).putInt(1_700_000_001).put((byte) 1);
        payload.put((byte) 14).put((byte) 2).putFloat(812f).putFloat(830f);
        return payload.array();
    }

    @Test
    public void aStreamMessageFromTheWearableReachesTheListenersDecodedPerSample() {
        notifyStream(signalsAndPulseIntervals());

        assertEquals(List.of(), errors);
        assertEquals(1, received.size());
        List<Map<ValueType, StreamParsedValue>> samples = received.get(0);
        assertEquals(2, samples.size());
        // Records come back in reverse order: index 1 holds the counter-100 record and index 0 the
        // pulse intervals.
        Map<ValueType, StreamParsedValue> signals = samples.get(1);
        // Counter and time from the record header are attached to each value decoded from that
        // record.
        assertEquals(100, signals.get(ValueType.SIGNALS_HEART_RATE).getCount());
        assertEquals(1_700_000_000L, signals.get(ValueType.SIGNALS_HEART_RATE).getTime());
        assertArrayEquals(new float[]{72f}, signals.get(ValueType.SIGNALS_HEART_RATE).getValues(), 0f);
        assertArrayEquals(new float[]{16f}, signals.get(ValueType.SIGNALS_RESPIRATION_RATE).getValues(), 0f);
        StreamParsedValue intervals = samples.get(0).get(ValueType.FEATURES_INTER_PULSE_INTERVAL);
        // Stream id 4 is the first byte of the second record's header.
        assertEquals(4, intervals.getStreamId());
        assertArrayEquals(new float[]{812f, 830f}, intervals.getValues(), 0f);
    }

    @Test
    public void afterADisconnectTheStreamAndTheParameterRepliesStillReachTheirListeners() {
        everion.disconnect();
        // Idling the main looper for a second runs any delayed work the disconnect posted before
        // the frames arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Integer> read = new ArrayList<>();
        everion.getParameterHelper().sendReadRequest(11, new ParameterReadCallback() {
            public void onError(int error) { }
            public void onParameter(Parameter parameter) { read.add(parameter.id()); }
        });
        // the wearable's reply to the read of parameter 11
        notifyOut(new byte[]{7, 0x03, 0x03, 7, 0, 0x02, 1, 0, 11, 2, 0x34, 0x12});
        // Fourth byte 7 of the reply above counts the seven bytes after its five-byte header, as
        // in notifyStream's frames.
        notifyStream(signalsAndPulseIntervals());

        // Both the parameter reply and the stream message still reach their listeners after the
        // disconnect.
        assertEquals(List.of(11), read);
        assertEquals(1, received.size());
    }

    @Test
    public void anUnsupportedStreamVersionOrACutRecordGivesAnErrorAndNoValues() {
        byte[] payload = signalsAndPulseIntervals();
        // Twenty bytes hold the first header (10), the first entry (6) and only the id, count and
        // two of the four bytes of the second entry's float.
        byte[] cut = new byte[20];
        System.arraycopy(payload, 0, cut, 0, cut.length);
        notifyStream(cut);
        // The version is changed only after the cut frame, so the full payload that follows fails
        // on its version and not on its content.
        everion.getStreamDecoder().setStreamVersion(3);
        notifyStream(payload);

        // The cut record reports 2 first, then the version mismatch reports 1.
        assertEquals(List.of(2, 1), errors);
        // Neither frame delivers values, so even the complete first entry of the cut record is not
        // passed on.
        assertTrue(received.isEmpty());
    }
}
