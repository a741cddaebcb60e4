/*
 * Rebuilds one record from four 20-byte frames numbered 0 to 3 and delivers it through the
 * DataReceiver callback onFrame. LegacyPacketAssembler decodes each frame into a typed packet and
 * keeps at most one packet per index. On the index-3 frame it sorts them, merges raw bytes,
 * payloads, timing, heart rate, RR and motion data into a DataRecord, and compares the computed
 * CRC with the one sent. Frames 0 to 2 each arm a 3-second retry for the next index on the
 * main-thread Handler, which handleMessage repeats up to three times before sending operate 0.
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
import com.brirotro.sdk.data.legacy.LegacyBodyPacket;
import com.brirotro.sdk.data.legacy.LegacyEndPacket;
import com.brirotro.sdk.data.legacy.LegacyHeaderPacket;
import com.brirotro.sdk.data.legacy.LegacyMotionPacket;
import com.brirotro.sdk.data.legacy.LegacyPacket;
import com.brirotro.sdk.data.legacy.LegacyPacketType;
import com.brirotro.sdk.data.DataReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 帧拼装/解码器：把分段的数据帧解码为 packet，按序号排序后组装为完整 DataRecord，
 * 校验 CRC，并在超时后请求重发。
 */
public class LegacyFrameDecoder implements DataReceiver {

    /**
     * Same value as FrameDecoder's constant; each assembler owns its own Handler and
     * removeMessages only touches that handler's queue, so the two do not cancel each other's
     * retries.
     */
    public static final int RETRY_MESSAGE_WHAT = 10024; //重试请求的消息what

    /**
     * Holds the partly received record between onFrame calls, so all frames of a record must reach
     * this instance.
     */
    public LegacyPacketAssembler assembler = new LegacyPacketAssembler();

    @Override
    public void onFrame(Device device, byte[] data, DataReceiveListener listener) {
        // Non-null only when the index-3 frame completes a record.
        DataRecord dataRecord = assembler.parseFrame(device, data);

        if (dataRecord != null) {
            if (dataRecord.crcValid) {
                Map<String, Object> params = new HashMap<>();
                params.put("data", dataRecord);
                if (listener != null) {
                    listener.onReceiveData(device, params);
                }
                // A valid record is passed on before the device gets operate 0 with sub number
                // 0xFF; a CRC mismatch sends operate 1, the value handleMessage sends when it
                // retries.
                sendCommand(device, 0, 0xFF, 3000);
            } else {
                sendCommand(device, 1, 0xFF, 3000);
            }
        }
    }

    public class LegacyPacketAssembler implements Handler.Callback {

        /**
         * Packets of the current record, at most one per index, in arrival order.
         */
        public ArrayList<LegacyPacket> packets = new ArrayList<>();
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return handler;
        }

        public DataRecord parseFrame(Device device, byte[] frame) {

            LegacyPacket packet = decodePacket(device, frame);

            if (packet == null) {
                return null;
            }

            // A header clears the list before the duplicate check, so a repeated header restarts
            // the record instead of being dropped.
            if (packet.type == LegacyPacketType.HEADER && !ListUtils.isEmpty(packets)) {
                packets.clear();
            }
            // Any other packet whose index is already buffered is discarded, so a repeated end
            // frame cannot assemble the same record twice.
            for (LegacyPacket existing : packets) {
                if (existing.index == packet.index) {
                    return null;
                }
            }
            packets.add(packet);

            // Assembly happens on the index-3 frame whatever else has arrived; gaps go to
            // missingIndexes.
            if (packet.type == LegacyPacketType.END) {
                DataRecord dataRecord = new DataRecord();

                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();

                dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));

                assemblePackets(packets, dataRecord);
                packets.clear();

                return dataRecord;
            }

            return null;
        }

        public final void assemblePackets(ArrayList<LegacyPacket> packets, DataRecord dataRecord) {
            // Sorting puts the header before the index-1 packet, so extra_HR[0] is set before the
            // heart rate is computed, and it puts the end frame last.
            Collections.sort(packets, new Comparator<LegacyPacket>() {
                @Override
                public int compare(LegacyPacket o1, LegacyPacket o2) {
                    return o1.index - o2.index;
                }
            });

            // Collects two bytes across packets: the header's byte 19 and the index-1 packet's
            // byte 2; if the header is missing, the first byte stays 0.
            byte extra_HR[] = new byte[2];
            for (LegacyPacket packet : packets) {
                dataRecord.appendRaw(packet.raw);
                dataRecord.appendPayload(packet.payload);

                if (packet.type == LegacyPacketType.HEADER) {
                    LegacyHeaderPacket headerPacket = (LegacyHeaderPacket) packet;
                    // The long literal forces long arithmetic; a start time of 1000 with millis
                    // 250 gives 1000250.
                    dataRecord.putData(DataType.DataKey.time, headerPacket.startTime * 1000L + headerPacket.millis);
                    dataRecord.setTime(headerPacket.startTime * 1000L + headerPacket.millis);
                    dataRecord.putData(DataType.DataKey.leadOn, headerPacket.leadOn);
                    dataRecord.addRRI(headerPacket.rri);

                    extra_HR[0] = headerPacket.extra;
                } else if (packet.type == LegacyPacketType.BODY_1) {
                    LegacyBodyPacket bodyPacket = (LegacyBodyPacket) packet;
                    extra_HR[1] = bodyPacket.hrLow;
                    // Read as one unsigned value from the header byte followed by the index-1
                    // byte.
                    dataRecord.putData(DataType.DataKey.hr, ByteUtils.byte2UnsignedInt(extra_HR));
                    dataRecord.addRWL(bodyPacket.rwl);
                    dataRecord.addACC(bodyPacket.acc);
                } else if (packet.type == LegacyPacketType.BODY_2) {
                    LegacyMotionPacket motionPacket = (LegacyMotionPacket) packet;
                    dataRecord.addACC(motionPacket.acc);
                } else if (packet.type == LegacyPacketType.END) {
                    LegacyEndPacket endPacket = (LegacyEndPacket) packet;
                    // With all four frames present, rawBytes is 80 bytes and the CRC covers 80 -
                    // 20 + 2 = 62 of them.
                    dataRecord.firmwareCrc = endPacket.crc;
                    // raw already holds every sorted frame, the END frame's own 20 bytes included,
                    // because appendRaw runs before this branch; the CRC covers them up to the
                    // END frame's CRC field (its bytes 2 and 3).
                    int crc16 = Checksum.crc16(dataRecord.rawBytes, dataRecord.rawBytes.length - endPacket.raw.length + 2, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" + Integer.toHexString(crc16).toUpperCase());
                    dataRecord.crcValid = (dataRecord.firmwareCrc == crc16);
                    // Called in the end branch, which sorts last, so the whole list has been
                    // walked.
                    fillMissingIndexes(dataRecord, packets);
                }
            }
        }

        /**
         * Walks indexes 0..18 against the sorted list with a single cursor. For example, indexes
         * {0,1,3} report 2 and 4 through 18. The list must be sorted, each index at most once, as
         * parseFrame keeps it.
         */
        public final void fillMissingIndexes(DataRecord dataRecord, ArrayList<LegacyPacket> packets) {
            dataRecord.missingIndexes = new ArrayList<>();
            int p = 0;
            for (int i = 0; i < 19; i++) {
                if (p < packets.size() && i == packets.get(p).index) {
                    p++;
                    continue;
                }
                dataRecord.missingIndexes.add(i);
            }
        }

        /**
         * Takes the 18 bytes after the command and index bytes as each payload; length bytes from
         * offset must exist in source, or arraycopy throws.
         */
        public final byte[] copyBytes(byte[] source, int offset, int length) {
            byte[] payload = new byte[length];
            System.arraycopy(source, offset, payload, 0, length);
            return payload;
        }

        @Override
        public boolean handleMessage(Message msg) {

            // Other messages are ignored; returning false lets the Handler's own handleMessage run
            // too.
            if (msg.what == RETRY_MESSAGE_WHAT) {
                Bundle bundle = msg.getData();
                Device device = (Device) bundle.getSerializable("device");
                int subN = bundle.getInt("subN");
                int count = bundle.getInt("count");
                int timeoutMillis = bundle.getInt("timeoutMillis");

                // count starts at 0, so a missing frame is re-requested at counts 0, 1 and 2,
                // timeoutMillis apart (3000 ms when armed by decodePacket); count 3 sends operate
                // 0 with sub number 0xFF and stops.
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

        public final LegacyPacket decodePacket(Device device, byte[] frame) {
            // Only the length is checked; byte 0 is stored as command whatever its value.
            if (frame == null || frame.length != 20) {
                return null;
            }

            // Every 20-byte frame cancels the pending retry; indexes 0 to 2 then arm a 3000 ms
            // retry for the next index, e.g. index 1 asks for sub number 2, while the end frame
            // arms none.
            handler.removeMessages(RETRY_MESSAGE_WHAT);

            //超时3秒之后, 发送三次重试
            if (frame[1] < 3) {
                scheduleRetry(handler, device, frame[1] + 1, 0, 3000);
            }

            // Masked to 0..255 for dispatch, while index keeps the signed byte; values above 3
            // return null.
            int frameIndex = frame[1] & 0XFF;

            if (frameIndex == 0) {
                LegacyHeaderPacket packet = new LegacyHeaderPacket();
                packet.raw = frame;
                packet.payload = copyBytes(frame, 2, 18);

                packet.command = frame[0];
                packet.index = frame[1];
                packet.startTime = TimeUtils.bytes2Time(frame[2], frame[3], frame[4], frame[5]);
                // Bytes 6-7 are read as an unsigned value modulo 1000, so 1250 becomes 250.
                packet.millis = ByteUtils.byte2UnsignedInt(frame[6], frame[7]) % 1000;
                packet.leadOn = (frame[8] & 0x01) == 0x01;
                packet.rri = new int[5];
                for (int i = 0; i < packet.rri.length; i++) {
                    // Five unsigned big-endian 16-bit RR values from bytes 9-18, e.g. 0x03 0x20
                    // gives 800.
                    packet.rri[i] = (frame[9 + i * 2] & 0xFF) << 8 | (frame[10 + i * 2] & 0xFF);
                }
                packet.extra = frame[19];

                return packet;
            } else if (frameIndex == 1) {
                LegacyBodyPacket packet = new LegacyBodyPacket();
                packet.raw = frame;
                packet.payload = copyBytes(frame, 2, 18);

                packet.command = frame[0];
                packet.index = frame[1];
                // Byte 2 is the second heart-rate byte; bytes 3-7 are five values where 0xFF
                // becomes -1, and bytes 8-19 hold four 3-byte motion samples.
                packet.hrLow = frame[2];
                packet.rwl = new int[5];
                for (int i = 0; i < packet.rwl.length; i++) {
                    int t = frame[3 + i] & 0xFF;
                    packet.rwl[i] = t == 0xFF ? -1 : t;
                }
                packet.acc = new Motion[4];
                for (int i = 0; i < packet.acc.length; i++) {
                    packet.acc[i] = new Motion(frame[8 + 3 * i], frame[9 + 3 * i], frame[10 + 3 * i]);
                }

                return packet;
            } else if (frameIndex == 2) {
                LegacyMotionPacket packet = new LegacyMotionPacket();
                packet.raw = frame;
                packet.payload = copyBytes(frame, 2, 18);

                packet.command = frame[0];
                packet.index = frame[1];
                // Index 2 is six 3-byte motion samples filling bytes 2-19.
                packet.acc = new Motion[6];
                for (int i = 0; i < packet.acc.length; i++) {
                    packet.acc[i] = new Motion(frame[2 + 3 * i], frame[3 + 3 * i], frame[4 + 3 * i]);
                }
                return packet;
            } else if (frameIndex == 3) {
                LegacyEndPacket packet = new LegacyEndPacket();
                packet.raw = frame;

                packet.command = frame[0];
                packet.index = frame[1];
                // Only bytes 2-3 are read, as the CRC.
                packet.crc = ByteUtils.byte2UnsignedInt(frame[2], frame[3]);

                return packet;
            }
            return null;
        }

    }

    /**
     * Replaces any pending retry on the given handler with one fired after timeoutMillis. The
     * Bundle carries the device, sub number, attempt count and delay, so Device must be
     * Serializable.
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
     * Defaults to 500 ms, unlike the 3000 ms that decodePacket uses.
     */
    public void scheduleRetry(Handler handler, Device device, int subN, int count) {
        scheduleRetry(handler, device, subN, count, 500);
    }

    public void sendCommand(Device device, int operate, int subN, int timeoutMillis) {
        // A null device, as when the Bundle has none, sends nothing.
        if (device == null) return;
        AckHandler.executeCommand(device, operate, subN, timeoutMillis, true, new DefaultCallback());
    }

}
