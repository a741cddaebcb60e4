/*
 * Rebuilds one record from seventeen 20-byte frames numbered 0 to 16. PacketAssembler.decodePacket
 * turns each frame into a typed packet, which is buffered in the assembler's list. When the
 * index-16 frame arrives, the buffered packets are sorted, merged into a DataRecord and checked
 * against the CRC the device sent. onDataFrame then hands a valid record to the listener and
 * answers the device through sendCommand. Every frame that passes the length and marker checks
 * also cancels the pending retry and, below index 16, arms a new one on the main-thread Handler,
 * whose handleMessage re-requests the next frame up to three times.
 */
package com.brirotro.sdk.frame3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.protocol3.Checksum;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.TimeUtils;
import com.brirotro.sdk.data.packet.BodyPacket1;
import com.brirotro.sdk.data.packet.BodyPacket2;
import com.brirotro.sdk.data.packet.BodyPacket3;
import com.brirotro.sdk.data.packet.EndPacket;
import com.brirotro.sdk.data.packet.HeaderPacket;
import com.brirotro.sdk.data.packet.Packet;
import com.brirotro.sdk.data.packet.PacketType;
import com.brirotro.sdk.codec.BitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FrameDecoder {

    /**
     * Tags retry messages so that removeMessages cancels only the pending retry on the assembler's
     * Handler.
     */
    public static final int RETRY_MESSAGE_WHAT = 10024; //重试请求的消息what

    /**
     * One assembler per decoder; its packet list carries a partly received record across calls, so
     * all frames of one record must reach the same instance.
     */
    public PacketAssembler assembler = new PacketAssembler();

    /**
     * 接收到数据帧的回调
     *
     * @param data   数据帧
     * @param device 发送数据帧的设备
     */
    public void onDataFrame(Device device, byte[] data, DataReceiveListener listener) {
        // Returns null until the index-16 frame completes a record, and also for frames that do
        // not decode, so most calls stop here.
        DataRecord dataRecord = assembler.parseFrame(device, data);

        if (dataRecord != null) {
            if (dataRecord.crcValid) {
                Map<String, Object> params = new HashMap<>();
                params.put("data", dataRecord);
                if (listener != null) {
                    listener.onReceiveData(device, params);
                }
                // The device gets the same answer (operate 0, sub number 0xFF) that handleMessage
                // sends when retries run out; a CRC mismatch instead sends operate 1, the value
                // handleMessage sends when it retries.
                sendCommand(device, 0, 0xFF, 3000);
            } else {
                sendCommand(device, 1, 0xFF, 3000);
            }
        }
    }

    public class PacketAssembler implements Handler.Callback {

        /**
         * Holds the decoded packets of the current record in arrival order; a header frame or a
         * completed record empties it, and repeated indexes are kept.
         */
        public ArrayList<Packet> packets = new ArrayList<>();
        /**
         * Bound to the main looper with this assembler as its callback, so retry messages are
         * handled in handleMessage on the main thread.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parseFrame(Device device, byte[] frame) {

            Packet packet = decodePacket(device, frame);

            if (packet == null) {
                return null;
            }

            // A header starts a new record, so packets left from an earlier record that never got
            // its index-16 frame are dropped here.
            if (packet.type == PacketType.HEADER && !ListUtils.isEmpty(packets)) {
                packets.clear();
            }
            packets.add(packet);

            // Only the index-16 frame triggers assembly; packets still missing at that point are
            // recorded in missingIndexes rather than waited for.
            if (packet.type == PacketType.END) {
                DataRecord dataRecord = new DataRecord();

                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();

                dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));

                assemblePackets(packets, dataRecord);
                // Clearing after assembly lets the next header start from an empty list.
                packets.clear();

                return dataRecord;
            }

            return null;
        }

        public final void assemblePackets(ArrayList<Packet> packets, DataRecord dataRecord) {
            // Sorting by index puts the header first, so seconds is set before the index-15 packet
            // uses it, and it puts the end frame last.
            Collections.sort(packets, new Comparator<Packet>() {
                @Override
                public int compare(Packet o1, Packet o2) {
                    return o1.index - o2.index;
                }
            });

            // Stays 0 if no header was received, in which case the record time is just the
            // milliseconds from the index-15 frame.
            long seconds = 0;
            for (Packet packet : packets) {
                dataRecord.appendRaw(packet.raw);
                if (packet.type != PacketType.END) {
                    // Every frame is 20 bytes, so each payload is 18 bytes; the end frame adds raw
                    // bytes only.
                    byte[] payload = new byte[packet.raw.length - 2];//remove tag and index
                    System.arraycopy(packet.raw, 2, payload, 0, packet.raw.length - 2);
                    dataRecord.appendPayload(payload);
                }

                if (packet.type == PacketType.HEADER) {
                    HeaderPacket headerPacket = (HeaderPacket) packet;
                    seconds = headerPacket.startTime;
                    dataRecord.putData(DataType.DataKey.leadOn, headerPacket.leadOn);
                    dataRecord.putData(DataType.DataKey.activity, headerPacket.activity);
                    dataRecord.addRRI(headerPacket.rri);
                    dataRecord.addACC(new Motion[]{headerPacket.motion});
                } else if (packet.type == PacketType.BODY_1) {
                    BodyPacket1 bodyPacket = (BodyPacket1) packet;
                    dataRecord.addACC(bodyPacket.motions);
                    dataRecord.addECG(bodyPacket.ecg);
                } else if (packet.type == PacketType.BODY_2) {
                    BodyPacket2 bodyPacket = (BodyPacket2) packet;
                    dataRecord.addECG(bodyPacket.ecg);
                } else if (packet.type == PacketType.BODY_3) {
                    BodyPacket3 bodyPacket = (BodyPacket3) packet;
                    dataRecord.addECG(bodyPacket.ecg);
                    // seconds is a long, so the product is computed in long; a start time of 1000
                    // with millis 250 gives 1000250.
                    dataRecord.putData(DataType.DataKey.time, seconds * 1000 + bodyPacket.millis);
                    dataRecord.setTime(seconds * 1000 + bodyPacket.millis);
                } else if (packet.type == PacketType.END) {
                    EndPacket endPacket = (EndPacket) packet;
                    // With all 17 frames present, rawBytes is 340 bytes and the CRC covers 340 -
                    // 20 + 2 = 322 of them.
                    dataRecord.firmwareCrc = endPacket.crc;
                    // The CRC covers the raw bytes up to the END frame's own CRC field (bytes 2
                    // and 3 of the END, which is last and already appended).
                    int crc16 = Checksum.crc16(dataRecord.rawBytes, dataRecord.rawBytes.length - endPacket.raw.length + 2, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" + Integer.toHexString(crc16).toUpperCase());
                    dataRecord.crcValid = (dataRecord.firmwareCrc == crc16);
                    // Runs inside the end branch, which comes last after sorting, so the scan sees
                    // the whole list.
                    fillMissingIndexes(dataRecord, packets);
                }
            }
        }

        /**
         * Indexes 0..16 match the 17 frames of a record. For example, {0,1,2,16} reports 3 through
         * 15. Repeated packets of one index are skipped.
         */
        public final void fillMissingIndexes(DataRecord dataRecord, ArrayList<Packet> packets) {
            dataRecord.missingIndexes = new ArrayList<>();
            // p is a cursor into the sorted list; on a match the inner loop steps past every copy
            // of that index, so a duplicate does not make the next index look missing.
            int p = 0;
            for (int i = 0; i < 17; i++) {
                if (p < packets.size() && i == packets.get(p).index) {
                    while (p < packets.size() && packets.get(p).index == i) p++;
                    continue;
                }
                dataRecord.missingIndexes.add(i);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {

            // Other messages are ignored; returning false lets the Handler's own handleMessage run
            // as well.
            if (msg.what == RETRY_MESSAGE_WHAT) {
                Bundle bundle = msg.getData();
                Device device = (Device) bundle.getSerializable("device");
                int subN = bundle.getInt("subN");
                int count = bundle.getInt("count");
                int timeoutMillis = bundle.getInt("timeoutMillis");

                // count starts at 0 from decodePacket, so the next frame is re-requested at counts
                // 0, 1 and 2, timeoutMillis apart (500 ms from decodePacket); at count 3 the
                // device gets operate 0 with sub number 0xFF and no further retry is scheduled.
                if (count < 3) {
                    //尝试重新获取
                    sendCommand(device, 1, subN, timeoutMillis);
                    scheduleRetry(handler, device, subN, count + 1, timeoutMillis);
                } else {
                    sendCommand(device, 0, 0xFF, 3000);
                }
            }
            return false;
        }

        public final Packet decodePacket(Device device, byte[] frame) {
            // Only 20-byte frames whose first byte is 0x30 or 0x31 are accepted; anything else
            // returns null without touching the pending retry.
            if (frame == null || frame.length != 20) {
                return null;
            }
            if (frame[0] != 0x30 && frame[0] != 0x31) {
                return null;
            }
            // An accepted frame cancels the wait for it; below index 16 a new 500 ms wait is armed
            // for the next index, e.g. index 5 arms a retry for sub number 6, while the end frame
            // arms none. Index bytes 0x80 and above read as negative, so they also arm one before
            // returning null at the end.
            handler.removeMessages(RETRY_MESSAGE_WHAT);
            //超时500毫秒之后, 发送三次重试
            if (frame[1] < 0x10) {
                scheduleRetry(handler, device, frame[1] + 1, 0, 500);
            }

            if (frame[1] == 0x00) {
                HeaderPacket packet = new HeaderPacket();
                packet.raw = frame;

                packet.marker = frame[0];
                packet.index = frame[1];
                // Bytes 2-5 hold the start time, which assemblePackets scales by 1000; byte 6 is a
                // flag byte.
                packet.startTime = TimeUtils.bytes2Time(frame[2], frame[3], frame[4], frame[5]);

                byte extra = frame[6];
                // Bit 0 sets leadOn and bit 1 sets activity; other bits are ignored.
                packet.leadOn = (extra & 0x01) == 0x01;
                packet.activity = (extra & 0x02) == 0x02;

                packet.rri = new int[5];
                // Five unsigned big-endian 16-bit values from bytes 7-16; masking with 0xFF stops
                // a negative byte from sign-extending, so bytes 0x03 0x20 give 800.
                packet.rri[0] = (frame[7] & 0xFF) << 8 | (frame[8] & 0xFF);
                packet.rri[1] = (frame[9] & 0xFF) << 8 | (frame[10] & 0xFF);
                packet.rri[2] = (frame[11] & 0xFF) << 8 | (frame[12] & 0xFF);
                packet.rri[3] = (frame[13] & 0xFF) << 8 | (frame[14] & 0xFF);
                packet.rri[4] = (frame[15] & 0xFF) << 8 | (frame[16] & 0xFF);

                packet.motion = new Motion(frame[17], frame[18], frame[19]);

                return packet;
            } else if (frame[1] == 0x01) {
                BodyPacket1 packet = new BodyPacket1();
                packet.raw = frame;

                packet.marker = frame[0];
                packet.index = frame[1];
                // Index 1 carries four 3-byte motion samples in bytes 2-13 and three 2-byte ECG
                // samples in bytes 14-19.
                packet.motions = new Motion[4];
                packet.motions[0] = new Motion(frame[2], frame[3], frame[4]);
                packet.motions[1] = new Motion(frame[5], frame[6], frame[7]);
                packet.motions[2] = new Motion(frame[8], frame[9], frame[10]);
                packet.motions[3] = new Motion(frame[11], frame[12], frame[13]);

                packet.ecg = new int[3];
                packet.ecg[0] = BitUtils.bytesToInt(frame[14], frame[15]);
                packet.ecg[1] = BitUtils.bytesToInt(frame[16], frame[17]);
                packet.ecg[2] = BitUtils.bytesToInt(frame[18], frame[19]);

                return packet;
            } else if (0x01 < frame[1] && frame[1] < 0x0F) {
                BodyPacket2 packet = new BodyPacket2();
                packet.raw = frame;

                packet.marker = frame[0];
                packet.index = frame[1];
                // 9 samples
                packet.ecg = new int[9];
                for (int i = 0; i < 9; i++) {
                    packet.ecg[i] = BitUtils.bytesToInt(frame[2 + 2 * i], frame[3 + 2 * i]);
                }

                return packet;
            } else if (frame[1] == 0x0F) {
                BodyPacket3 packet = new BodyPacket3();
                packet.raw = frame;

                packet.marker = frame[0];
                packet.index = frame[1];
                // 8 samples
                packet.ecg = new int[8];
                for (int i = 0; i < 8; i++) {
                    packet.ecg[i] = BitUtils.bytesToInt(frame[2 + 2 * i], frame[3 + 2 * i]);
                }
                // Only the part below one second is kept, so a value of 1250 becomes 250.
                packet.millis = ByteUtils.byte2UnsignedInt(frame[18], frame[19]) % 1000;

                return packet;
            } else if (frame[1] == 0x10) {
                EndPacket packet = new EndPacket();
                packet.raw = frame;

                packet.marker = frame[0];
                packet.index = frame[1];

                // The end frame carries only the CRC in bytes 2-3; its remaining bytes are not
                // read.
                packet.crc = ByteUtils.byte2UnsignedInt(frame[2], frame[3]);

                return packet;
            }
            return null;
        }

    }

    /**
     * Replaces any pending retry on that handler with one that fires after timeoutMillis. The
     * Bundle carries the device, sub number, attempt count and delay to handleMessage, so Device
     * must be Serializable.
     */
    public void scheduleRetry(Handler handler, Device device, int subN, int count, int timeoutMillis) {
        Message msgPoll = Message.obtain();
        msgPoll.what = RETRY_MESSAGE_WHAT;
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putInt("subN", subN);
        bundle.putInt("count", count);
        bundle.putInt("timeoutMillis", timeoutMillis);
        msgPoll.setData(bundle);
        handler.removeMessages(RETRY_MESSAGE_WHAT);
        handler.sendMessageDelayed(msgPoll, timeoutMillis);
    }

    /**
     * Uses the same 500 ms delay that decodePacket uses.
     */
    public void scheduleRetry(Handler handler, Device device, int subN, int count) {
        scheduleRetry(handler, device, subN, count, 500);
    }

    public void sendCommand(Device device, int operate, int subN, int timeoutMillis) {
        // A null device, as when the Bundle holds none, makes this a no-op.
        if (device == null) return;
        AckHandler.executeCommand(device, operate, subN, timeoutMillis, true, new DefaultCallback());
    }

}
