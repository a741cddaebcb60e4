/*
 * Turns a stream of 20-byte device frames into one ECG DataRecord per sequence of packets indexed
 * 0 to 16, and drives the device's resend exchange. onFrame hands each frame to the inner
 * PacketAssembler, which parses it and buffers it until the END packet (index 16) arrives. The
 * assembler then sorts, decodes and CRC-checks the set. A record with a good CRC goes to the
 * listener and is answered with command 0x00/0xFF; a CRC mismatch is answered with 0x01/0xFF. Each
 * accepted frame also re-arms a single delayed MSG_RETRY on a main-looper handler, and heart rate
 * comes from the static HeartRateDetector, whose state is shared by every instance.
 */
package com.brirotro.sdk.frame3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.data.packet.BodyPacket1;
import com.brirotro.sdk.data.packet.BodyPacket2;
import com.brirotro.sdk.data.packet.BodyPacket3;
import com.brirotro.sdk.data.packet.EndPacket;
import com.brirotro.sdk.data.packet.HeaderPacket;
import com.brirotro.sdk.data.packet.Packet;
import com.brirotro.sdk.data.packet.PacketType;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.data.DataReceiver;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Ecg128FrameReceiver implements DataReceiver {
    public PacketAssembler assembler = new PacketAssembler();
    public static final int MSG_RETRY = 10024;

    static {
        // Runs once when the class loads, so detector state carries across every receiver instance
        // created afterwards.
        HeartRateDetector.reset();
    }

    @Override
    public void onFrame(final Device device, byte[] frame, DataReceiveListener listener) {
        // Non-null only when this frame was the END packet; every other frame returns null and
        // gets no reply here.
        DataRecord dataRecord = assembler.parseFrame(device, frame);
        if (dataRecord != null) {
            // crcOk alone decides between the two replies; the record reaches the listener only
            // when the CRC matched.
            if (dataRecord.crcOk) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("data", dataRecord);
                if (listener != null) {
                    listener.onReceiveData(device, dataMap);
                }
                sendCommand(device, 0x00, 0xFF, 3000);
            } else {
                sendCommand(device, 0x01, 0xFF, 3000);
            }
        }
    }

    @Override
    public void destroy() {
        // Drops the pending resend request.
        assembler.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps at most one MSG_RETRY queued: any earlier one is removed before the new one is posted
     * waitTime ms later. The Bundle carries everything handleMessage needs to rebuild the request.
     */
    public void sendRetry(Handler handler, Device device, int subN, int loopCount, int waitTime) {
        Message msg = Message.obtain();
        msg.what = MSG_RETRY;
        Bundle data = new Bundle();
        data.putSerializable("device", device);
        data.putInt("subN", subN);
        data.putInt("count", loopCount);
        data.putInt("timeoutMillis", waitTime);
        msg.setData(data);
        handler.removeMessages(MSG_RETRY);
        handler.sendMessageDelayed(msg, waitTime);
    }

    public void sendRetryWithDefaultTimeout(Handler handler, Device device, int subN, int loopCount) {
        sendRetry(handler, device, subN, loopCount, 500);
    }

    /**
     * A null device is ignored, which also covers a retry Bundle that has no device.
     */
    public void sendCommand(final Device device, int operate, int subN, int timeout) {
        if (device == null) return;
        AckHandler.executeCommand(device, operate, subN, timeout, true, new DefaultCallback());
    }

    /**
     * Buffers the packets of the sequence in progress and owns the main-looper handler that
     * delivers MSG_RETRY back to its own handleMessage.
     */
    public class PacketAssembler implements Handler.Callback {
        public ArrayList<Packet> packets = new ArrayList<>();
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parseFrame(Device deviceModel, byte[] frame) {
            Packet packet = parsePacket(deviceModel, frame);
            if (packet == null) return null;
            // A HEADER starts a new sequence, so leftovers from an unfinished one are dropped
            // rather than merged.
            if (packet.type == PacketType.HEADER && !ListUtils.isEmpty(packets)) {
                packets.clear();
            }
            packets.add(packet);

            // Only END triggers decoding; a set with gaps is still decoded, and
            // recordMissingPackets lists what is absent.
            if (packet.type == PacketType.END) {
                DataRecord dataRecord = new DataRecord();
                dataRecord.deviceID = deviceModel.getId();
                dataRecord.deviceSN = deviceModel.getSn();
                dataRecord.deviceName = deviceModel.getName();
                dataRecord.deviceModel = deviceModel.getModel();
                dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(deviceModel));
                decodePackets(packets, dataRecord);
                // Cleared after decoding, so the next sequence starts empty even if its HEADER is
                // lost.
                packets.clear();

                // 128 is the sample rate given to the detector; a complete sequence holds 3 + 13 ×
                // 9 + 8 = 128 ECG samples (BODY_1, BODY_2 at indexes 2 to 14, BODY_3).
                if (HeartRateDetector.detectBeats((int[]) dataRecord.getData(DataType.DataKey.ecg), 128)) {
                    dataRecord.putData(DataType.DataKey.hr, HeartRateDetector.getHeartRate());
                }
                return dataRecord;
            }
            return null;
        }

        public final void decodePackets(ArrayList<Packet> packages, DataRecord dataRecord) {
            // Sorting by index restores device order whatever the arrival order; repeated indexes
            // stay in the list, so their bytes are appended twice.
            Collections.sort(packages, new Comparator<Packet>() {
                @Override
                public int compare(Packet packet1, Packet packet2) {
                    return packet1.index - packet2.index;
                }
            });
            // Stays 0 if the set has no HEADER, in which case the record time is only the BODY_3
            // milliseconds.
            long headerTimeInSecond = 0L;

            for (Packet data : packages) {
                dataRecord.appendRaw(data.bytes);
                if (data.type != PacketType.END) {
                    // Drops the two leading bytes (marker and index) of every packet except END,
                    // so 16 such packets give 16 × 18 = 288 payload bytes.
                    byte[] ecgBytes = new byte[(data.bytes.length - 2)];
                    System.arraycopy(data.bytes, 2, ecgBytes, 0, data.bytes.length - 2);
                    dataRecord.appendPayload(ecgBytes);
                }

                if (data.type == PacketType.HEADER) {
                    HeaderPacket packet = (HeaderPacket) data;
                    headerTimeInSecond = packet.startTime;

                    dataRecord.putData(DataType.DataKey.leadOn, packet.leadOn);
                    dataRecord.putData(DataType.DataKey.activity, packet.activity);
                    dataRecord.addRRI(packet.rris);
                    dataRecord.addACC(new Motion[]{packet.motion});
                } else if (data.type == PacketType.BODY_1) {
                    BodyPacket1 packet = (BodyPacket1) data;
                    dataRecord.addACC(packet.motions);
                    dataRecord.addECG(packet.ecg);
                } else if (data.type == PacketType.BODY_2) {
                    dataRecord.addECG(((BodyPacket2) data).ecg);
                } else if (data.type == PacketType.BODY_3) {
                    BodyPacket3 p3 = (BodyPacket3) data;
                    dataRecord.addECG(p3.ecg);
                    // Example: startTime 1000 s and millis 250 give 1000250 ms.
                    dataRecord.putData(DataType.DataKey.time, headerTimeInSecond * 1000 + p3.millis);
                    dataRecord.setTime(headerTimeInSecond * 1000 + p3.millis);
                } else if (data.type == PacketType.END) {
                    dataRecord.crc = ((EndPacket) data).crc;
                    // The CRC covers the raw bytes up to the END packet's own CRC field (bytes 2
                    // and 3 of the END, which is last and already appended).
                    int crc16 = Checksum.crc16(dataRecord.rawBytes, dataRecord.rawBytes.length - data.bytes.length + 2, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" +
                            Integer.toHexString(crc16).toUpperCase());
                    // With all 17 packets present once, rawBytes is 340 bytes and the CRC runs
                    // over its first 322.
                    dataRecord.crcOk = dataRecord.crc == crc16;
                    recordMissingPackets(dataRecord, packages);
                }
            }
        }

        /**
         * Walks indexes 0 to 16 against the sorted list and skips repeated packets of one index.
         * Example: if 0, 1 and 3 to 16 arrived, missingIndexes is [2].
         */
        public final void recordMissingPackets(DataRecord dataRecord, ArrayList<Packet> packages) {
            dataRecord.missingIndexes = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < 17; i++) {
                // Relies on decodePackets having sorted the list; unsorted input would report
                // present packets as missing.
                if (index < packages.size() && i == packages.get(index).index) {
                    while (index < packages.size() && packages.get(index).index == i) index++;
                } else {
                    dataRecord.missingIndexes.add(i);
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // count is the number of re-requests already made. Values 0, 1 and 2 each send operate
            // 0x01 for subN and queue the next retry, so the missing packet is asked for three
            // times, 500 ms apart by default. At count 3 the handler sends 0x00/0xFF and the chain
            // stops.
            if (msg.what == MSG_RETRY) {
                Bundle bundle = msg.getData();
                Device device = (Device) bundle.getSerializable("device");
                int subN = bundle.getInt("subN");
                int count = bundle.getInt("count");
                int timeout = bundle.getInt("timeoutMillis");
                if (count < 3) {
                    sendCommand(device, 0x01, subN, timeout);
                    sendRetry(handler, device, subN, count + 1, timeout);
                } else {
                    sendCommand(device, 0x00, 0xFF, 3000);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }

        public final Packet parsePacket(Device deviceModel, byte[] frame) {
            // Only 20-byte frames whose first byte is the ASCII character '0' or '1' count as
            // packets; anything else is ignored without touching the retry timer.
            if (frame == null || frame.length != 20 || !(frame[0] == '0' || frame[0] == '1')) {
                return null;
            }

            // Schedule a re-request of the next sub-packet in case it does not arrive in time
            handler.removeMessages(MSG_RETRY);
            // Index 16 is the last packet, so no retry follows END, while every accepted frame
            // cancels the retry that was pending for it.
            if (frame[1] < 16) {
                sendRetry(handler, deviceModel, frame[1] + 1, 0, 500);
            }

            if (frame[1] == 0x00) {
                HeaderPacket headerPacket = new HeaderPacket();
                headerPacket.bytes = frame;
                headerPacket.marker = frame[0];
                headerPacket.index = frame[1];
                headerPacket.startTime = TimeUtils.bytes2Time(frame[2], frame[3], frame[4], frame[5]);
                // Bit 0 of byte 6 is leadOn and bit 1 is activity.
                headerPacket.leadOn = (frame[6] & 0x01) == 1;
                headerPacket.activity = (frame[6] & 0x02) == 2;
                headerPacket.rris = new int[5];
                // Five big-endian unsigned 16-bit values from bytes 7 to 16; for example, bytes
                // 0x01 0x2C give 300.
                headerPacket.rris[0] = ((frame[7] & 0xFF) << 8) + (frame[8] & 0xFF);
                headerPacket.rris[1] = ((frame[9] & 0xFF) << 8) + (frame[10] & 0xFF);
                headerPacket.rris[2] = ((frame[11] & 0xFF) << 8) + (frame[12] & 0xFF);
                headerPacket.rris[3] = ((frame[13] & 0xFF) << 8) + (frame[14] & 0xFF);
                headerPacket.rris[4] = ((frame[15] & 0xFF) << 8) + (frame[16] & 0xFF);
                headerPacket.motion = new Motion(frame[17], frame[18], frame[19]);
                return headerPacket;
            } else if (frame[1] == 0x01) {
                BodyPacket1 bodyPacket1 = new BodyPacket1();
                bodyPacket1.bytes = frame;
                bodyPacket1.marker = frame[0];
                bodyPacket1.index = frame[1];
                // Four three-byte motion samples fill bytes 2 to 13, then three two-byte ECG
                // samples fill bytes 14 to 19.
                bodyPacket1.motions = new Motion[4];
                bodyPacket1.motions[0] = new Motion(frame[2], frame[3], frame[4]);
                bodyPacket1.motions[1] = new Motion(frame[5], frame[6], frame[7]);
                bodyPacket1.motions[2] = new Motion(frame[8], frame[9], frame[10]);
                bodyPacket1.motions[3] = new Motion(frame[11], frame[12], frame[13]);
                bodyPacket1.ecg = new int[3];
                for (int i = 0; i < 3; ++i){
                    bodyPacket1.ecg[i] = BitUtils.bytesToInt(frame[14+i*2], frame[15+i*2]);
                }
                return bodyPacket1;
            } else if (frame[1] > 1 && frame[1] < 15) {
                BodyPacket2 bodyPacket2 = new BodyPacket2();
                bodyPacket2.bytes = frame;
                bodyPacket2.marker = frame[0];
                bodyPacket2.index = frame[1];
                bodyPacket2.ecg = new int[9];
                for (int i = 0; i< 9; ++i){
                    bodyPacket2.ecg[i] = BitUtils.bytesToInt(frame[2+i*2], frame[3+i*2]);
                }
                return bodyPacket2;
            } else if (frame[1] == 0x0F) {
                BodyPacket3 bodyPacket3 = new BodyPacket3();
                bodyPacket3.bytes = frame;
                bodyPacket3.marker = frame[0];
                bodyPacket3.index = frame[1];
                // Eight ECG samples fill bytes 2 to 17, leaving bytes 18 and 19 for the
                // millisecond count.
                bodyPacket3.ecg = new int[8];
                for (int i = 0; i< 8; ++i){
                    bodyPacket3.ecg[i] = BitUtils.bytesToInt(frame[2+i*2], frame[3+i*2]);
                }
                bodyPacket3.millis = ByteUtils.byte2UnsignedInt(frame[18], frame[19]);
                // Reduced modulo 1000 so it adds only a sub-second part to the header's seconds;
                // 1250 becomes 250.
                bodyPacket3.millis %= 1000;
                return bodyPacket3;
            } else if (frame[1] == 16) {
                EndPacket endPacket = new EndPacket();
                endPacket.bytes = frame;
                endPacket.marker = frame[0];
                endPacket.index = frame[1];
                // Only bytes 2 and 3 are read, but the whole END frame is still appended to
                // rawBytes.
                endPacket.crc = ByteUtils.byte2UnsignedInt(frame[2], frame[3]);
                return endPacket;
            }
            return null;
        }
    }
}
