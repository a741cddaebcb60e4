package com.brirotro.sdk.facade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.dispatch.Tracker;

import java.nio.charset.StandardCharsets;

/**
 * Plays the band: its packets go to Tracker.onNotify, as the SDK's GATT session listener hands them
 * on, in the native stand-in's framing (stubs/native/VeryFitMulti.c); then the main thread runs
 * what the library posted.
 */
public final class Band {

    private Band() {
    }

    public static void start() {
        Tracker.startTracking();
    }

    /** The result of a command: errorCode 0 a success, or a sync's state (with progress, the percentage). */
    public static void event(int code, int errorCode, int revision) {
        Tracker.onNotify(new byte[]{(byte) code, (byte) (code >> 8), 0, (byte) errorCode, (byte) revision, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An answer: the text in 20-byte packets, the first with its code and length. */
    public static void data(int code, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[20];
        packet[0] = (byte) code;
        packet[1] = (byte) (code >> 8);
        packet[2] = 1;
        packet[3] = (byte) bytes.length;
        packet[4] = (byte) (bytes.length >> 8);
        int sent = Math.min(15, bytes.length);
        System.arraycopy(bytes, 0, packet, 5, sent);
        Tracker.onNotify(packet);
        while (sent < bytes.length) {
            packet = new byte[20];
            int part = Math.min(20, bytes.length - sent);
            System.arraycopy(bytes, sent, packet, 0, part);
            Tracker.onNotify(packet);
            sent += part;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
