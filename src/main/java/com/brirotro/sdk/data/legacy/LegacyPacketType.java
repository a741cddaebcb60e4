package com.brirotro.sdk.data.legacy;

/** Kind of a record frame of the patches without HR, from its index. */
public enum LegacyPacketType {
    HEADER, BODY_1, BODY_2, END
}
