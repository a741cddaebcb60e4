package com.brirotro.sdk.data.packet;

/** Kind of a record frame, from its index. */
public enum PacketType {
    HEADER, BODY_1, BODY_2, BODY_3, END
}
