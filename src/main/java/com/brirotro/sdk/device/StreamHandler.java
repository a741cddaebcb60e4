package com.brirotro.sdk.device;

import android.content.Context;

import com.brirotro.sdk.protocol3.DeviceContext;

import java.io.ByteArrayOutputStream;

/**
 * The device's block stream: a stream frame (command -123) announces the number of raw blocks
 * that follow (16-bit little-endian); FrameDispatcher then hands those blocks to onBlock until
 * the count runs out.
 */
public class StreamHandler extends DataReceiver {

    public final Context context;
    public final DeviceContext device;
    public int blockCount;
    public final ByteArrayOutputStream blocks = new ByteArrayOutputStream();

    public StreamHandler(Context context, DeviceContext device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public void onPayload(byte[] data) {
        if (data.length < 2) return;
        blocks.reset();
        blockCount = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
    }

    public boolean isStreaming() {
        return blockCount > 0;
    }

    public void onBlock(byte[] data) {
        blocks.write(data, 0, data.length);
        blockCount--;
    }
}
