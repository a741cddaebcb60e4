/*
 * Exercises ECG-patch commands made by FullCommandFactory. Each command is created for a request
 * type, given a CommandQueue as its dispatcher, started, and then fed a reply through
 * parseResponse. Frames end in a two-byte sum of the preceding bytes, high byte first. The tests
 * cover the framed start-sampling request and its ack, decoding of a read-time answer, and the
 * error codes for a bad sum and for a charging status. Each test idles the main looper before
 * reading the Recorder so posted callbacks have run.
 */
package com.brirotro.sdk.command.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.CommandQueue;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PatchCommandTest {

    /** Records the command's callbacks in order. */
    static class Recorder implements Callback {
        /**
         * Kept as strings so a whole sequence can be compared in one assertEquals.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onStart() { events.add("start"); }
        @Override public void onComplete(Map<String, Object> result) { events.add("complete " + result); }
        @Override public void onError(int code, String message) { events.add("error " + code); }
    }

    final Device patch = new Device("AA:BB:CC:DD:EE:01", "ECGRec_202/C000001", -50);

    /** A command of the given type, made by the factory and started as the queue would. */
    RealCommand started(int type, Recorder recorder) {
        RealCommand command = new FullCommandFactory().createCommand(patch,
                new CommandRequest.Builder().setType(type).build(), recorder);
        // The command gets its dispatcher before onStart, as it would when run from a queue.
        command.setDispatcher(new CommandQueue());
        command.onStart();
        return command;
    }

    /** The patch's reply: the bytes and their two-byte sum. */
    static byte[] reply(int... body) {
        byte[] frame = new byte[body.length + 2];
        int sum = 0;
        // For reply(0xFF, 0xFE, 0x0A, 0x35, 0x00) the sum is 255 + 254 + 10 + 53 + 0 = 572 =
        // 0x023C, appended as 0x02, 0x3C.
        for (int i = 0; i < body.length; i++) {
            frame[i] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        frame[body.length] = (byte) (sum >> 8);
        frame[body.length + 1] = (byte) sum;
        return frame;
    }

    @Test
    public void startSamplingIsFramedAndItsAckCompletesAndMarksThePatchSampling() {
        Recorder recorder = new Recorder();
        // Type 2009 is start sampling; its request sums to 255 + 254 + 52 + 1 + 0 = 562, which is
        // the 0x0232 expected below.
        RealCommand command = started(2009, recorder);

        // 0xFF 0xFE, command 0x34 0x01, start parameter 0, sum 0x0232
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x34, 0x01, 0x00, 0x02, 0x32}, command.getRequestData());

        // The ack's fifth byte is the status, and 0 means success.
        command.parseResponse(reply(0xFF, 0xFE, 0x0A, 0x35, 0x00));
        shadowOf(Looper.getMainLooper()).idle();

        // This ack completes with a null result map.
        assertEquals("[start, complete null]", recorder.events.toString());
        // A successful ack also records the sampling state on the Device itself.
        assertEquals(Boolean.TRUE, patch.getExtraInfo("samplingStatus"));
    }

    @Test
    public void readTimeDecodesTheClockFromItsTwentyByteAnswer() {
        Recorder recorder = new Recorder();
        RealCommand command = started(2011, recorder);

        byte[] answer = new byte[20];
        answer[0] = (byte) 0xFF;
        answer[1] = (byte) 0xFE;
        answer[2] = 0x38;
        answer[3] = 0x65; // 0x65 0x00 0x00 0x10 = 1694498832 s
        answer[6] = 0x10;
        // The first 18 bytes are summed into the last two, high byte first, like reply does.
        int sum = 0;
        for (int i = 0; i < 18; i++) {
            sum += answer[i] & 0xFF;
        }
        answer[18] = (byte) (sum >> 8);
        answer[19] = (byte) sum;
        command.parseResponse(answer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[start, complete {number=1694498832}]", recorder.events.toString());
    }

    @Test
    public void aBadSumAndADeviceStatusEndTheCommandWithTheirErrors() {
        Recorder badSum = new Recorder();
        byte[] corrupted = reply(0xFF, 0xFE, 0x0A, 0x35, 0x00);
        // Raises the low sum byte from 0x3C to 0x3D, so the check fails with 4001.
        corrupted[6]++;
        started(2009, badSum).parseResponse(corrupted);

        // The same ack with status 1 instead of 0 ends with 4003.
        Recorder charging = new Recorder();
        // status 1 in the fifth byte: the patch is charging
        started(2009, charging).parseResponse(reply(0xFF, 0xFE, 0x0A, 0x35, 0x01));
        // A single idle runs the posted callbacks of both commands.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[start, error 4001]", badSum.events.toString());
        assertEquals("[start, error 4003]", charging.events.toString());
    }
}
