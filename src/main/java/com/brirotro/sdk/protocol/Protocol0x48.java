/*
 * Collects 0x48 frames into a DataPacket and emits its contents as SampleData objects. A first
 * frame starts a new DataPacket, initialised with 4096 as its first argument instead of a length
 * read from the frame, and later frames are appended to it. The packet decides the tail frame,
 * writes after verification and parses before emission. emitSample turns the "data" list from
 * toMap into an array for onSamples.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;
import com.brirotro.sdk.frame2.DataPacket;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import java.util.List;
import java.util.Map;

public class Protocol0x48 extends AbsProtocol {
    public static final String PROTOCOL_NAME = "Protocol_0x48";

    public static final String TYPE_KEY = "0x48";

    public static final int[] FRAME_CODES = {0x48, };

    public DataPacket frameParser;

    @Override
    public boolean isOutdated(Long generateTime) {
        // Unlike 0x46 and 0x47, this protocol reports every sample as outdated.
        return true;
    }

    @Override
    public void emitSample(boolean crc, Map<String, byte[]> metaDataMap){
        // The result comes from the packet, and metaDataMap is not read.
        Map<String, Object> dataMap = frameParser.toMap(crc);
        // The cast is unchecked, so toMap must put a List of SampleData under "data".
        List<SampleData> dataList = (List<SampleData>) dataMap.get("data");
        SampleData[] samples = new SampleData[dataList.size()];
        // toArray fills the presized array in list order.
        dataList.toArray(samples);
        onSamples(samples);
    }

    @Override
    public void parseFrame(byte[] frame){
        if (isFirstFrame(frame)) {
            // A new first frame replaces the packet and drops any unfinished one.
            frameParser = new DataPacket(device, this);
            frameParser.init(4096, frame.length, 2);
        }
        if (frameParser != null){
            frameParser.append(frame);
        }
        else {
            // Frames that arrive before any first frame are logged and dropped.
            LogUtils.e("there is no start frame: " + ByteUtils.getRawData(frame));
        }
    }


    @Override
    public String getName() {
        return TYPE_KEY;
    }

    @Override
    public int[] getCodes() {
        return FRAME_CODES;
    }

    @Override
    public boolean isTailFrame(byte[] frame){
        // With no packet, no frame counts as the tail.
        return frameParser != null && frameParser.isLast(frame);
    }

    @Override
    public void onPacketsVerified(){
        if (frameParser != null){
            frameParser.write(this);
        }
    }

    @Override
    public void sendAck(){
        super.sendAck();
    }

    @Override
    public boolean isLegacyCrc(){
        // The CRC mode follows whether the packet reports a remainder.
        return frameParser.hasRemainder();
    }

    @Override
    public void onBeforeEmit(){
        if (frameParser != null){
            frameParser.parse(this);
        }
    }

    public Protocol0x48(Device device, AckHandler ackHandler, SampleCallback callback) {
        super(device, ackHandler, callback);
    }
}
