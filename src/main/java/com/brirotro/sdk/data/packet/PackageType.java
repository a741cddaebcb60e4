package com.brirotro.sdk.data.packet;

/** Kind of a frame of the 250 Hz records that carry their ECG as raw bytes (EcgFrameReceiver). */
public enum PackageType {
    HEADER, BODY_1, BODY_2, BODY_3, BODY_4, END
}
