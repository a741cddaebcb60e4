/*
 * Tests how PacketParser frames packets that start with 0xAA, and its polling timer. packet builds
 * 0xAA, a length that counts itself and the body, the body, and a checksum of length and body mod
 * 256; doubled repeats each 0xAA inside the body. Battery notifications of type 0x28 reach a proxy
 * callback that records the first argument of onBatteryLevel. The polling tests put a RecordKey in
 * the shared Commands.sampleQueue and sleep past timer ticks, while a replaced default handler
 * collects uncaught timer exceptions. stopPolling resets the parser, clears the queue and restores
 * the handler, so that no timer or record carries into the next test.
 */
package com.brirotro.sdk.protocol2;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.data.Commands;
import com.brirotro.sdk.data.RecordKey;
import com.brirotro.sdk.util.PressureUtils;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class PacketParserTest {

    private final PacketParser parser = new PacketParser();
    private final List<Object> batteryLevels = new ArrayList<>();
    /**
     * A Vector, because the handler adds from other threads while the test thread reads.
     */
    private final List<Throwable> timerErrors = new Vector<>();
    /**
     * Saved at construction so that stopPolling can put it back.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    public PacketParserTest() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> timerErrors.add(e));
        parser.setCallback((PacketParser.Callback2) Proxy.newProxyInstance(
                PacketParser.Callback2.class.getClassLoader(), new Class<?>[]{PacketParser.Callback2.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onBatteryLevel")) batteryLevels.add(args[0]);
                    return null;
                }));
    }

    @After
    public void stopPolling() {
        parser.resetState(frame -> { });
        Commands.sampleQueue.clear();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** 0xAA, the length (itself and the body), the body as given, the checksum of length and body. */
    private static byte[] packet(int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(body.length + 1);
        // The length byte counts in the sum. For packet(0x28, 50, 0, 0, 0, 0, 0) the sum is 8 + 40
        // + 50 = 98.
        int sum = body.length + 1;
        for (int b : body) {
            out.write(b);
            sum += b;
        }
        out.write(sum % 256);
        return out.toByteArray();
    }

    /** As packet, with each 0xAA of the body sent twice. */
    private static byte[] doubled(int... body) {
        byte[] p = packet(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < p.length; i++) {
            out.write(p[i]);
            // The header and length at indices 0 and 1 and the checksum at the end stay single;
            // only a 0xAA inside the body is sent twice.
            if (i > 1 && i < p.length - 1 && p[i] == (byte) 0xAA) out.write(0xAA);
        }
        return out.toByteArray();
    }

    /**
     * Joins the packets into one buffer handed to parsePacket at once, so that several packets
     * share one notification.
     */
    private void parse(byte[]... packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packets) out.write(p, 0, p.length);
        parser.parsePacket(out.toByteArray(), frame -> { }, null);
    }

    @Test
    public void aBatteryPacketOfTypeOneIsSkippedAndTheNotificationStillReported() {
        // The second packet of the first notification has 1 in its third body byte and yields no
        // level, and the next notification still reports 70.
        parse(packet(0x28, 50, 0, 0, 0, 0, 0), packet(0x28, 60, 0, 1, 0, 0, 0));
        parse(packet(0x28, 70, 0, 0, 0, 0, 0));
        assertEquals(List.of(50, 70), batteryLevels);
    }

    @Test
    public void aPacketWithALoneAaInItsBodyIsDroppedAndTheNextNotificationParsed() {
        // A single 0xAA in the body drops the whole packet; the next notification is parsed
        // afresh.
        parse(packet(0x28, 0xAA, 0, 0, 0, 0, 0));
        parse(packet(0x28, 70, 0, 0, 0, 0, 0));
        assertEquals(List.of(70), batteryLevels);
    }

    @Test
    public void aPacketWithADoubledAaInItsBodyIsReported() {
        // Here the 0xAA in the body is sent twice, and level 70 is still reported.
        parse(doubled(0x28, 70, 0, 0, 0, 0xAA, 0));
        assertEquals(List.of(70), batteryLevels);
    }

    @Test
    public void aPacketSplitAcrossTwoNotificationsIsParsedWhenItsRestArrives() {
        // The 10-byte packet grows to 12 bytes once its two body 0xAA bytes are doubled. Every cut
        // from 1 to 11 is tried, including cuts inside a doubled pair, and a whole packet goes
        // ahead of the first part.
        for (int split = 1; split < 12; split++) { // each cut of the 12 bytes
            byte[] p = doubled(0x28, 100 + split, 0xAA, 0, 0, 0, 0xAA);
            batteryLevels.clear();
            parse(packet(0x28, 50, 0, 0, 0, 0, 0), Arrays.copyOfRange(p, 0, split));
            parse(Arrays.copyOfRange(p, split, p.length));
            assertEquals("split at " + split, List.of(50, 100 + split), batteryLevels);
        }
    }

    @Test
    public void aReRequestedRecordThatArrivesBadAgainIsNotParsedAgainWithTheNextNotification() {
        PressureUtils.busyFlag = true;
        Commands.sampleQueue.add(new RecordKey());
        byte[] bad = packet(0x2B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Adding one to the last byte breaks the checksum.
        bad[bad.length - 1]++;
        parse(bad);
        parse(packet(0x28, 70, 0, 0, 0, 0, 0));
        // The pending record is still queued after the next notification.
        assertEquals(1, Commands.sampleQueue.size());
    }

    @Test
    public void pollingWithoutAnAckStopsAtTheThirdTick() throws InterruptedException {
        List<byte[]> sent = new Vector<>();
        Commands.sampleQueue.add(new RecordKey());
        parser.startPolling(sent::add);
        // Sleeps past the third tick. Any exception a timer throws lands in timerErrors through
        // the replaced default handler.
        Thread.sleep(3500);
        assertEquals(4, sent.size()); // three requests, then the reset
        assertEquals(List.of(), timerErrors);
    }

    @Test
    public void pollingStartedAgainLeavesNoEarlierTimerSending() throws InterruptedException {
        List<byte[]> sent = new Vector<>();
        Commands.sampleQueue.add(new RecordKey());
        parser.startPolling(sent::add);
        // Starting twice must leave one timer, so after resetState and a cleared list no frame
        // arrives within 1.2 seconds.
        parser.startPolling(sent::add);
        Thread.sleep(100);
        parser.resetState(frame -> { });
        sent.clear();
        Thread.sleep(1200);
        assertEquals(0, sent.size());
    }

    @Test
    public void aReRequestedRecordThatArrivesStopsThePolling() throws InterruptedException {
        Commands.sampleQueue.add(new RecordKey());
        parser.elapsedTicks = 1;
        parser.startPolling(frame -> { });
        Thread.sleep(100); // the first tick asks for the record
        // A good 0x2B packet arrives after the first tick's request. The later sleep lets further
        // ticks run, and none of them may throw.
        parse(packet(0x2B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        Thread.sleep(1200);
        assertEquals(List.of(), timerErrors);
    }
}
