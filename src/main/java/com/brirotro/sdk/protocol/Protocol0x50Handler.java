/*
 * Reassembles packets with command code 0x50 into a BatchPacket and emits the finished packet as
 * an array of samples through onSamples. Each start frame replaces the assembler with one sized at
 * a fixed 4096 rather than a size read from the frame. Every frame from then on is appended, and
 * frames that arrive before any start frame are logged and dropped. Verification, pre-emit parsing
 * and emission all share that one assembler, and isOutdated always reports true.
 */
package com.brirotro.sdk.protocol;

import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.frame2.BatchPacket;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.data.DataReceiver.SampleCallback;

import java.util.List;
import java.util.Map;

public class Protocol0x50Handler extends AbsProtocol {

    public static final String protocolName = "Protocol_0x50";
    public static final String typeCode = "0x50";
    public static final int[] commands = {0x50};

    /**
     * Null until the first start frame; replacing it discards any unfinished packet.
     */
    public BatchPacket assembler;

    public Protocol0x50Handler(Device device, AckHandler ackHandler, SampleCallback sampleCallback) {
        super(device, ackHandler, sampleCallback);
    }

    @Override
    public String getName() {
        return typeCode;
    }

    @Override
    public boolean isTailFrame(byte[] data) {
        return assembler != null && assembler.isLast(data);
    }

    @Override
    public boolean isLegacyCrc() {
        // Reads the assembler with no null check, so a start frame must have been parsed first.
        return assembler.hasRemainder();
    }


    @Override
    public int[] getCodes() {
        return commands;
    }

    @Override
    public boolean isOutdated(Long generateTime) {
        // Every packet of this type is reported as outdated, whatever its time.
        return true;
    }

    @Override
    public void onPacketsVerified() {
        if (assembler != null) {
            assembler.write(this);
        }
    }

    @Override
    public void onBeforeEmit() {
        if (assembler != null) {
            assembler.parse(this);
        }
    }

    @Override
    public void emitSample(boolean crc, Map<String, byte[]> metaDataMap) {
        // Uses the assembler without a null check and expects the map to hold a List of SampleData
        // under the key "data".
        Map<String, Object> map = assembler.toMap(crc);

        List<SampleData> list = (List<SampleData>) map.get("data");
        // Copying into an array sized from the list keeps the list order; a list of 3 samples
        // becomes a 3-slot array passed in a single onSamples call.
        SampleData[] samples = new SampleData[list.size()];
        list.toArray(samples);
        onSamples(samples);
    }

    @Override
    public void parseFrame(byte[] data) {
        if (isFirstFrame(data)) {
            assembler = new BatchPacket(device, this);
            assembler.init(4096, data.length, 2);
        }

        if (assembler != null) {
            assembler.append(data);
        } else {
            LogUtils.e("there is no start frame: " + ByteUtils.getRawData(data));
        }
    }

    @Override
    public void sendAck() {
        // Only delegates, so acknowledgements behave exactly as in AbsProtocol.
        super.sendAck();
    }


}
