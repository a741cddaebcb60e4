/*
 * Reassembles a device's 31 fixed 20-byte sub-packets, indexed 0 to 30, into one DataRecord,
 * checks it against a CRC-16 carried in the last two sub-packets, and replies to the device with
 * the result. onFrame hands each frame to FrameAssembler.addFrame, which calls parseFrame to
 * decode it by its index byte and buffers it; on the end packet, fillData merges the buffer in
 * index order. parseFrame also arms a main-looper timer on each 20-byte frame, and if no further
 * frame arrives in time, handleMessage sends operation 1 with the next index a few times and then
 * the stop reply. The packet buffer and the single pending retry message are the state these paths
 * share.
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
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.data.DataReceiver;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.data.packet.BodyOnePacket;
import com.brirotro.sdk.data.packet.BodyTwoPacket;
import com.brirotro.sdk.data.packet.BodyPacket3;
import com.brirotro.sdk.data.packet.EndPacket;
import com.brirotro.sdk.data.packet.HeaderPacket;
import com.brirotro.sdk.data.packet.Packet;
import com.brirotro.sdk.data.packet.PacketType;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FrameReceiver implements DataReceiver {
    /**
     * Message code of the retry timer; removeMessages uses it to cancel a pending retry before a
     * new one is armed.
     */
    public static final int WHAT_RETRY = 10024;

    public FrameAssembler assembler = new FrameAssembler();

    @Override
    public void onFrame(Device device, byte[] rawData, DataReceiveListener listener) {
        // Non-null only when the end packet (index 30) was just accepted; every other frame yields
        // null.
        DataRecord dataRecord = assembler.addFrame(device, rawData);
        if (dataRecord != null) {
            if (dataRecord.crcValid) {
                Map<String, Object> data = new HashMap<>();
                data.put("data", dataRecord);
                listener.onReceiveData(device, data);
                // Operation 0 with subN 0xFF is the same reply handleMessage sends when its
                // retries run out.
                sendCommand(device, 0, 0xFF, 3000); //停止重传的回复包
            } else {
                // No data reaches the listener on a CRC mismatch, and the buffer is already
                // cleared, so a new frame must start again from a header.
                sendCommand(device, 1, 0xFF, 3000); //CRC错误的回复包
            }
        }
    }

    //组帧器
    public class FrameAssembler implements Handler.Callback {

        /**
         * Parsed sub-packets of the frame being assembled, one per index, cleared when a header
         * arrives or after the end packet.
         */
        public ArrayList<Packet> packages = new ArrayList<>();

        /**
         * Bound to the main looper, so retry messages and handleMessage run on the main thread
         * whatever thread calls onFrame.
         */
        public Handler handler = new Handler(Looper.getMainLooper(), this);

        public Handler getHandler() {
            return this.handler;
        }

        public DataRecord addFrame(Device device, byte[] rawFrame) {
            Packet packet = parseFrame(device, rawFrame);
            if (packet == null) {
                return null;
            }
            // A header starts a new frame, so leftovers from an earlier incomplete frame are
            // dropped.
            if (packet.type == PacketType.HEADER) {
                if (!ListUtils.isEmpty(packages)) {
                    packages.clear();
                }
            }
            // A repeated index is ignored, so sorting and collectMissingIndexes see each index at
            // most once.
            for (Packet existing : packages) {
                if (existing.index == packet.index) {
                    return null;
                }
            }
            packages.add(packet);
            // A record is built as soon as the end packet arrives, even if earlier indexes or the
            // header never came; the gaps end up in missingIndexes.
            if (packet.type != PacketType.END) {
                return null;
            } // else end packet 该帧结束
            DataRecord dataRecord = new DataRecord();
            dataRecord.deviceID = device.getId();
            dataRecord.deviceSN = device.getSn();
            dataRecord.deviceName = device.getName();
            dataRecord.deviceModel = device.getModel();
            dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
            fillData(packages, dataRecord);
            packages.clear();
            return dataRecord;
        }

        public final void fillData(ArrayList<Packet> packages, DataRecord dataRecord) {
            //如果中间丢包 则按照index的顺序填充
            Collections.sort(packages, new Comparator<Packet>() {
                @Override
                public int compare(Packet o1, Packet o2) {
                    return o1.index - o2.index;
                }
            });

            // Index 29 supplies the high byte and index 30 the low byte; if index 29 is absent the
            // high byte stays 0.
            byte[] crcBytes = new byte[2];
            // Stays 0 when the header is missing, so the record time is then just the millisecond
            // part.
            long packetTimeSec = 0L;
            for (Packet packet : packages) {
                //原始数据必然拼接 而结构化数据不一定连贯
                dataRecord.appendRaw(packet.raw);
                dataRecord.appendPayload(packet.payload);

                if (packet.type == PacketType.HEADER) {
                    HeaderPacket headerPacket = (HeaderPacket) packet;
                    packetTimeSec = headerPacket.startTime;
                    dataRecord.putData(DataType.DataKey.leadOn, headerPacket.leadOn);
                    dataRecord.putData(DataType.DataKey.activity, headerPacket.activity);
                    dataRecord.addRRI(headerPacket.rri);
                    dataRecord.addACC(new Motion[]{headerPacket.acc});
                } else if (packet.type == PacketType.BODY_1) {
                    BodyOnePacket body1Packet = (BodyOnePacket) packet;
                    dataRecord.addACC(body1Packet.acc);
                    dataRecord.addECG(body1Packet.ecg);
                } else if (packet.type == PacketType.BODY_2) {
                    BodyTwoPacket body2Packet = (BodyTwoPacket) packet;
                    dataRecord.addECG(body2Packet.ecg);
                } else if (packet.type == PacketType.BODY_3) {
                    BodyPacket3 body3Packet = (BodyPacket3) packet;
                    dataRecord.addECG(body3Packet.ecg);

                    //时间
                    dataRecord.putData(DataType.DataKey.time, body3Packet.millis + packetTimeSec * 1000); //转毫秒
                    dataRecord.setTime(body3Packet.millis + packetTimeSec * 1000);

                    dataRecord.putData(DataType.DataKey.hr, body3Packet.hr);
                    dataRecord.addRWL(body3Packet.rwl);

                    crcBytes[0] = body3Packet.crcHigh; //高位在先
                } else if (packet.type == PacketType.END) {
                    EndPacket endPacket = (EndPacket) packet;
                    crcBytes[1] = endPacket.crcLow;
                    dataRecord.firmwareCrc = ByteUtils.byte2UnsignedInt(crcBytes);
                    // Covers the appended payloads, bytes 2-19 of indexes 0-28 and bytes 2-18 of
                    // index 29, with initial value 0; a complete frame gives 29 × 18 + 17 = 539
                    // bytes.
                    int crc16_fw = Checksum.crc16(dataRecord.payload, dataRecord.payload.length, 0);
                    LogUtils.d("crc16_fw = " + crc16_fw + ", hexString = 0x" + Integer.toHexString(crc16_fw).toUpperCase());
                    dataRecord.crcValid = dataRecord.firmwareCrc == crc16_fw;
                    collectMissingIndexes(dataRecord, packages);
                }
            }
        }

        /**
         * Needs packets sorted by index and free of duplicates, which fillData and addFrame
         * ensure; it walks the list and the range 0-29 together, e.g. indexes 0, 1, 3, …, 30 give
         * missing [2].
         */
        public final void collectMissingIndexes(DataRecord dataRecord, ArrayList<Packet> packets) {
            dataRecord.missingIndexes = new ArrayList<>();

            int index = 0;
            //数据index是0 1 2 ... 30
            for (int i = 0; i < 30; i++) {
                if (index < packets.size() && i == packets.get(index).index) {
                    index++; //下一个
                } else { //丢包了
                    dataRecord.missingIndexes.add(i);
                }
            }
        }

        public final byte[] copyBytes(byte[] rawData, int fromIndex, int copyLength) {
            byte[] bytes = new byte[copyLength];
            System.arraycopy(rawData, fromIndex, bytes, 0, copyLength);
            return bytes;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // count starts at 0, so operation 1 goes out for counts 0, 1 and 2; with the 500 ms
            // default that is 500, 1000 and 1500 ms after the last frame, then the stop reply at
            // 2000 ms.
            if (msg.what == WHAT_RETRY) {
                Bundle data = msg.getData();
                Device device = (Device) data.getSerializable("device");
                int subN = data.getInt("subN");
                int count = data.getInt("count");
                int timeoutMillis = data.getInt("timeoutMillis");
                if (count < 3) {
                    sendCommand(device, 1, subN, timeoutMillis);
                    scheduleRetry(handler, device, subN, count + 1, timeoutMillis);
                } else {
                    sendCommand(device, 0, 0xFF, 3000);
                }
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }

        public final Packet parseFrame(Device device, byte[] packetBytes) {
            // Frames that are not exactly 20 bytes are dropped without touching the retry timer.
            if (packetBytes == null || packetBytes.length != 20) {
                return null;
            }
            // Any frame of the right size cancels the pending retry before a new one is armed for
            // the following index.
            handler.removeMessages(WHAT_RETRY);
            // No retry is armed after index 30, so the timer stops once a frame is complete; index
            // 29 arms a retry for 30.
            if (packetBytes[1] < 30) {
                scheduleRetryDefault(handler, device, packetBytes[1] + 1, 0);
            }
            if (packetBytes[1] == 0) {
                HeaderPacket headerPacket = new HeaderPacket();
                headerPacket.raw = packetBytes;
                headerPacket.payload = copyBytes(packetBytes, 2, 18);
                headerPacket.marker = packetBytes[0];
                headerPacket.index = packetBytes[1];
                headerPacket.startTime = TimeUtils.bytes2Time(packetBytes[2], packetBytes[3], packetBytes[4], packetBytes[5]);
                // Bit 0 of byte 6 is leadOn and bit 1 is activity.
                headerPacket.leadOn = (packetBytes[6] & 0b00000001) == 0b00000001;
                headerPacket.activity = (packetBytes[6] & 0b00000010) == 0b00000010;
                headerPacket.rri = new int[5];
                for (int i = 0; i < headerPacket.rri.length; ++i) {
                    // Five big-endian unsigned 16-bit values in bytes 7-16, e.g. 0x03, 0x20 gives
                    // 800.
                    headerPacket.rri[i] = ((packetBytes[7 + i * 2] & 0xFF) << 8) | (packetBytes[8 + i * 2] & 0xFF);
                }
                headerPacket.acc = new Motion(packetBytes[17], packetBytes[18], packetBytes[19]);
                return headerPacket;
            } else if (packetBytes[1] == 1) {
                BodyOnePacket body1Packet = new BodyOnePacket();
                body1Packet.raw = packetBytes;
                body1Packet.payload = copyBytes(packetBytes, 2, 18);
                body1Packet.marker = packetBytes[0];
                body1Packet.index = packetBytes[1];
                body1Packet.acc = new Motion[4];
                for (int i = 0; i < body1Packet.acc.length; ++i) {
                    // Four three-byte motion samples in bytes 2-13; i = 3 reads bytes 11, 12 and
                    // 13.
                    body1Packet.acc[i] = new Motion(packetBytes[2 + i * 3], packetBytes[3 + i * 3], packetBytes[4 + i * 3]);
                }
                body1Packet.ecg = new int[3];
                for (int i = 0; i < body1Packet.ecg.length; ++i) {
                    // Three two-byte ECG samples fill bytes 14-19.
                    body1Packet.ecg[i] = BitUtils.bytesToInt(packetBytes[14 + i * 2], packetBytes[15 + i * 2]);
                }
                return body1Packet;
            } else if (2 <= packetBytes[1] && packetBytes[1] <= 28) {
                BodyTwoPacket body2Packet = new BodyTwoPacket();
                body2Packet.raw = packetBytes;
                body2Packet.payload = copyBytes(packetBytes, 2, 18);
                body2Packet.marker = packetBytes[0];
                body2Packet.index = packetBytes[1];
                body2Packet.ecg = new int[9];
                for (int i = 0; i < body2Packet.ecg.length; ++i) {
                    // Nine two-byte ECG samples fill bytes 2-19.
                    body2Packet.ecg[i] = BitUtils.bytesToInt(packetBytes[2 + i * 2], packetBytes[3 + i * 2]);
                }
                return body2Packet;
            } else if (packetBytes[1] == 29) {
                BodyPacket3 body3Packet = new BodyPacket3();
                body3Packet.raw = packetBytes;
                body3Packet.payload = copyBytes(packetBytes, 2, 17); //注意这里是17 因为最后1个字节是crc
                body3Packet.marker = packetBytes[0];
                body3Packet.index = packetBytes[1];
                body3Packet.ecg = new int[4];
                for (int i = 0; i < body3Packet.ecg.length; ++i) {
                    body3Packet.ecg[i] = BitUtils.bytesToInt(packetBytes[2 + i * 2], packetBytes[3 + i * 2]);
                }
                // Only the remainder below 1000 is kept, e.g. 2345 becomes 345.
                body3Packet.millis = ByteUtils.byte2UnsignedInt(packetBytes[10], packetBytes[11]) % 1000; //SDK内部不需要秒
                body3Packet.hr = ByteUtils.byte2UnsignedInt(packetBytes[12], packetBytes[13]);
                body3Packet.rwl = new int[]{-1, -1, -1, -1, -1}; //先初始化为-1
                for (int i = 0; i < body3Packet.rwl.length; ++i) {
                    int rwl = (packetBytes[14 + i] & 0xFF);
                    // 255 marks an unused slot and is stored as -1.
                    if (rwl == 255) { //无效
                        rwl = -1;
                    }
                    body3Packet.rwl[i] = rwl;
                }
                // Byte 19 is left out of this packet's payload so the CRC does not cover its own
                // byte.
                body3Packet.crcHigh = packetBytes[19];
                return body3Packet;
            } else if (packetBytes[1] == 30) {
                EndPacket endPacket = new EndPacket();
                // No payload is copied for the end packet; byte 2 holds the CRC low byte.
                endPacket.raw = packetBytes;
                endPacket.marker = packetBytes[0];
                endPacket.index = packetBytes[1];
                endPacket.crcLow = packetBytes[2];
                return endPacket;
            }
            // An index outside 0-30 gives null, though a retry may already have been armed above.
            return null;
        }

    }

    /**
     * removeMessages keeps at most one retry pending on the handler; the Device goes into the
     * bundle as a Serializable for handleMessage to read back.
     */
    public void scheduleRetry(Handler handler, Device device, int subN, int count, int timeoutMillis) {
        Message message = Message.obtain();
        message.what = WHAT_RETRY;
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putInt("subN", subN);
        bundle.putInt("count", count);
        bundle.putInt("timeoutMillis", timeoutMillis);
        message.setData(bundle);
        handler.removeMessages(WHAT_RETRY);
        handler.sendMessageDelayed(message, timeoutMillis);
    }

    public void scheduleRetryDefault(Handler handler, Device device, int subN, int count) {
        scheduleRetry(handler, device, subN, count, 500);
    }

    /**
     * A null device, e.g. from a retry bundle without one, is skipped silently.
     */
    public void sendCommand(Device device, int operation, int subN, int timeoutMillis) {
        if (device == null) {
            return;
        }
        AckHandler.executeCommand(device, operation, subN, timeoutMillis, true, new DefaultCallback());
    }

}
