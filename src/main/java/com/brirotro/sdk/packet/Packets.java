package com.brirotro.sdk.packet;

/**
 * Packets of the watch's data stream.
 */
public final class Packets {

    private Packets() {
    }

    /** One received packet, handed on by DeviceDataCallbacks. */
    public static class Packet {
    }
}
