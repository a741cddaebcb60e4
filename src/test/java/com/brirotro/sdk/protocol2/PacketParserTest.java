package com.brirotro.sdk.protocol2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacketParserTest {

    private final PacketParser parser = new PacketParser();
    private final List<Object> batteryLevels = new ArrayList<>();

    public PacketParserTest() {
        parser.setCallback((PacketParser.Callback2) Proxy.newProxyInstance(
                PacketParser.Callback2.class.getClassLoader(), new Class<?>[]{PacketParser.Callback2.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onBatteryLevel")) batteryLevels.add(args[0]);
                    return null;
                }));
    }

    /** 0xAA, the length (itself and the body), the body as given, the checksum of length and body. */
    private static byte[] packet(int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(body.length + 1);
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
            if (i > 1 && i < p.length - 1 && p[i] == (byte) 0xAA) out.write(0xAA);
        }
        return out.toByteArray();
    }

    private void parse(byte[]... packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packets) out.write(p, 0, p.length);
        parser.parsePacket(out.toByteArray(), frame -> { }, null);
    }

    @Test
    public void aBatteryPacketOfTypeOneIsSkippedAndTheNotificationStillReported() {
        parse(packet(0x28, 50, 0, 0, 0, 0, 0), packet(0x28, 60, 0, 1, 0, 0, 0));
        parse(packet(0x28, 70, 0, 0, 0, 0, 0));
        assertEquals(List.of(50, 70), batteryLevels);
    }

    @Test
    public void aPacketWithALoneAaInItsBodyIsDroppedAndTheNextNotificationParsed() {
        parse(packet(0x28, 0xAA, 0, 0, 0, 0, 0));
        parse(packet(0x28, 70, 0, 0, 0, 0, 0));
        assertEquals(List.of(70), batteryLevels);
    }

    @Test
    public void aPacketWithADoubledAaInItsBodyIsReported() {
        parse(doubled(0x28, 70, 0, 0, 0, 0xAA, 0));
        assertEquals(List.of(70), batteryLevels);
    }

    @Test
    public void aPacketSplitAcrossTwoNotificationsIsParsedWhenItsRestArrives() {
        for (int split = 1; split < 12; split++) { // each cut of the 12 bytes
            byte[] p = doubled(0x28, 100 + split, 0xAA, 0, 0, 0, 0xAA);
            batteryLevels.clear();
            parse(packet(0x28, 50, 0, 0, 0, 0, 0), Arrays.copyOfRange(p, 0, split));
            parse(Arrays.copyOfRange(p, split, p.length));
            assertEquals("split at " + split, List.of(50, 100 + split), batteryLevels);
        }
    }
}
