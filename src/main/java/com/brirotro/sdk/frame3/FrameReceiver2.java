/*
 * Reassembles 20-byte device frames into one DataRecord per record of up to 31 packets, numbered 0
 * to 30. onFrame passes each frame to PacketAssembler, whose parsePacket decodes it by its index
 * byte and re-arms a 500 ms timeout that asks the device for the next index. addFrame buffers
 * packets and builds the record when the end packet arrives; onFrame then reports valid records
 * and acknowledges each record with a command whose parameter depends on the CRC result. Timeouts
 * run on the main looper through handleMessage, which resends the request up to three times.
 */
package com.brirotro.sdk.frame3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DefaultCallback;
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
import com.brirotro.sdk.protocol.AckHandler;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.data.packet.BodyOnePacket;
import com.brirotro.sdk.data.packet.BodyTwoPacket;
import com.brirotro.sdk.data.packet.BodyPacket3;
import com.brirotro.sdk.data.packet.EndPacket;
import com.brirotro.sdk.data.packet.HeaderPacket;
import com.brirotro.sdk.data.packet.Packet;
import com.brirotro.sdk.data.packet.PacketType;
import com.brirotro.sdk.data.DataReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FrameReceiver2 implements DataReceiver {

    /**
     * Message code used both to post and to cancel the single pending resend request, so at most
     * one timeout is queued per handler.
     */
    public static final int TIMEOUT_MESSAGE_ID = 10024;

    public PacketAssembler assembler = new PacketAssembler();


    /**
     * 数据接收
     */
    @Override
    public void onFrame(Device device, byte[] frame, DataReceiveListener l) {
        // Returns null until an END packet closes the record, so most frames end here with nothing
        // reported.
        DataRecord dataRecord = assembler.addFrame(device, frame);

        if (dataRecord != null) {
            // The device gets parameter 0 after a CRC match and parameter 1 after a mismatch, both
            // with sub-index 0xFF; only matching records reach the listener.
            if (dataRecord.crcValid) {
                // 初始化 Map
                Map<String, Object> data = new HashMap<>();
                data.put("data", dataRecord);
                // 回调给外部
                l.onReceiveData(device, data);
                sendCommand(device, 0, 0xFF, 3000);
            }else{
                sendCommand(device, 1, 0xFF, 3000);
            }
        }
    }

    // 设置发送消息的延迟值
    public void scheduleRequest(Handler mHandler,Device device, int subN, int count, int timeoutMillis) {
        Message obtain = Message.obtain();
        obtain.what = TIMEOUT_MESSAGE_ID;
        Bundle data = new Bundle();
        // Putting the Device in the Bundle as Serializable requires Device to implement
        // Serializable, and handleMessage reads it back under the same key.
        data.putSerializable("device", device);
        data.putInt("subN", subN);
        data.putInt("count", count);
        data.putInt("timeoutMillis", timeoutMillis);
        obtain.setData(data);
        // Dropping any earlier timeout before posting keeps one request chain alive, with its
        // count restarting from whatever the caller passes.
        mHandler.removeMessages(TIMEOUT_MESSAGE_ID);
        mHandler.sendMessageDelayed(obtain,timeoutMillis);
    }

    public void scheduleDefaultRequest(Handler mHandler,Device device, int subN, int count) {
        scheduleRequest(mHandler,device, subN, count, 500);
    }

    public void sendCommand(Device device, int param, int subN, int timeOut) {
        if (device == null) {
            return;
        }
        AckHandler.executeCommand(device, param, subN, timeOut, true, new DefaultCallback());
    }


    /**
     * Owns the packet buffer and the main-thread Handler, so frames and timeouts for one receiver
     * share one state.
     */
    public class PacketAssembler implements Handler.Callback {
        public ArrayList<Packet> packets = new ArrayList<>();
        public Handler handler;

        public Handler getHandler() {
            return handler;
        }

        public PacketAssembler() {
            handler = new Handler(Looper.getMainLooper(), this);

        }

        public DataRecord addFrame(Device device, byte[] frame) {
            Packet packet = parsePacket(device, frame);
            if (packet == null) {
                return null;
            }
            // A header packet (index 0) starts a new record and discards any partial one left from
            // before.
            if (packet.type == PacketType.HEADER && !ListUtils.isEmpty(packets)) {
                packets.clear();
            }
            // A frame whose index is already buffered, such as a resent packet, is ignored so the
            // record holds one packet per index.
            for (Packet existing : packets) {
                if (existing.index == packet.index) {
                    return null;
                }
            }
            packets.add(packet);
            if (packet.type == PacketType.END) {
                // 组包
                DataRecord record = new DataRecord();
                record.deviceID = device.getId();
                record.deviceSN = device.getSn();
                record.deviceName = device.getName();
                record.deviceModel = device.getModel();
                record.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                buildRecord(packets, record);
                packets.clear();
                return record;
            }
            return null;
        }

        public final void buildRecord(ArrayList<Packet> packages, DataRecord data) {
            // 对包序列进行排序
            Collections.sort(packages, new Comparator<Packet>() {
                @Override
                public int compare(Packet o1, Packet o2) {
                    return o1.index - o2.index;
                }
            });
            long time = 0;
            byte[] crcBytes = new byte[2];
            for (Packet packet : packages) {
                data.appendRaw(packet.raw);
                data.appendPayload(packet.payload);
                if (packet.type == PacketType.HEADER) {
                    HeaderPacket header = (HeaderPacket) packet;
                    time = header.startTime;
                    data.putData(DataType.DataKey.leadOn, header.leadOn);
                    data.putData(DataType.DataKey.activity, header.activity);
                    data.addRRI(header.rri);
                    data.addACC(new Motion[]{header.motion});
                } else if (packet.type == PacketType.BODY_1) {
                    BodyOnePacket body = (BodyOnePacket) packet;
                    data.addACC(body.acc);
                    data.addECG(body.ecg);
                } else if (packet.type == PacketType.BODY_2) {
                    BodyTwoPacket body = (BodyTwoPacket) packet;
                    data.addECG(body.ecg);
                } else if (packet.type == PacketType.BODY_3) {
                    BodyPacket3 body = (BodyPacket3) packet;
                    data.addECG(body.ecg);
                    // Example: startTime 100 and body.millis 250 give 100250. If the header is
                    // absent, time stays 0.
                    data.putData(DataType.DataKey.time, time * 1_000 + body.millis);
                    data.setTime(time * 1_000 + body.millis);
                    data.putData(DataType.DataKey.hr, body.hr);
                    data.addRWL(body.rwl);
                    // The record checksum is split across packets: its high byte is the last byte
                    // of packet 29 and its low byte comes from the END packet.
                    crcBytes[0] = body.crcHigh;
                } else if (packet.type == PacketType.END) {
                    EndPacket end = (EndPacket) packet;
                    crcBytes[1] = end.crcLow;
                    data.firmwareCrc = ByteUtils.byte2UnsignedInt(crcBytes);
                    // The CRC covers the concatenated payloads: bytes 2 to 19 of packets 0 to 28
                    // and bytes 2 to 18 of packet 29, which leaves out the CRC byte itself.
                    int crc16 = Checksum.crc16(data.payload, data.payload.length, 0);
                    LogUtils.d("crc16_fw = " + crc16 + ", hexString = 0x" + Integer.toHexString(crc16).toUpperCase());
                    data.crcValid = data.firmwareCrc == crc16;

                    // Runs only when the END packet is reached, after every earlier packet has
                    // been appended.
                    fillMissingIndexes(data, packages);
                }
            }
        }

        public final void fillMissingIndexes(DataRecord data, ArrayList<Packet> packages) {
            data.missingIndexes = new ArrayList<>();
            // Walks indexes 0 to 29 against the sorted packets with a second cursor j. For
            // example, buffered indexes 0, 1, 3 and 30 give missing indexes 2 and 4 through 29.
            // Index 30 is never checked.
            for (int i = 0, j = 0; i < 30; ) {
                if (j < packages.size() && i == packages.get(j).index) {
                    j++;
                } else {
                    data.missingIndexes.add(i);
                }
                i++;
            }
        }

        public final byte[] copyBytes(byte[] bytes, int start, int size) {
            byte[] payload = new byte[size];
            System.arraycopy(bytes, start, payload, 0, payload.length);
            return payload;
        }


        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == TIMEOUT_MESSAGE_ID) {
                Bundle data = msg.getData();
                Device device = (Device) data.getSerializable("device");
                int subN = data.getInt("subN");
                int count = data.getInt("count");
                int timeoutMillis = data.getInt("timeoutMillis");
                // Counts start at 0, so a silent device gets three resend requests (counts 0, 1
                // and 2) before the final command.
                if (count < 3) {
                    // 超时未收到包，重发
                    sendCommand(device, 1, subN, timeoutMillis);
                    scheduleRequest(handler,device, subN, count + 1, timeoutMillis);
                } else {
                    // 重试次数用尽
                    sendCommand(device, 0, 0xFF, 3000);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }

        public final Packet parsePacket(Device device, byte[] bytes) {
            // Any frame that is not exactly 20 bytes is dropped before the timeout logic, so it
            // neither cancels nor starts a resend request.
            if (bytes == null || bytes.length != 20) {
                return null;
            }
            handler.removeMessages(TIMEOUT_MESSAGE_ID);
            //消息过来了，可能有丢包需要查询
            if (bytes[1] < 30) {
                scheduleDefaultRequest(handler,device, bytes[1] + 1, 0);
            }
            // 包索引从 0 开始
            if (bytes[1] == 0) {
                HeaderPacket header = new HeaderPacket();
                header.raw = bytes;
                header.payload = copyBytes(bytes, 2, 18);
                header.marker = bytes[0];
                header.index = bytes[1];
                header.startTime = TimeUtils.bytes2Time(bytes[2], bytes[3], bytes[4], bytes[5]);
                // Bit 0 of byte 6 is the lead-on flag and bit 1 is the activity flag, so 0b11 sets
                // both.
                header.leadOn = (bytes[6] & 0b01) == 0b01;
                header.activity = (bytes[6] & 0b10) == 0b10;
                header.rri = new int[5];
                for (int i = 0; i < header.rri.length; i++) {
                    int index = i * 2;
                    // Each RRI value is big-endian across bytes 7 to 16, so the bytes 0x03 and
                    // 0x20 give 800.
                    header.rri[i] = ((bytes[index + 7] & 0xFF) << 8) | (bytes[index + 8] & 0xFF);
                }
                header.motion = new Motion(bytes[17], bytes[18], bytes[19]);
                return header;
            } else if (bytes[1] == 1) {
                BodyOnePacket body = new BodyOnePacket();
                body.raw = bytes;
                body.payload = copyBytes(bytes, 2, 18);
                body.marker = bytes[0];
                body.index = bytes[1];
                // Packet 1 holds four 3-byte motion samples in bytes 2 to 13, then three 2-byte
                // ECG samples in bytes 14 to 19.
                body.acc = new Motion[4];
                for (int i = 0; i < body.acc.length; i++) {
                    int index = i * 3;
                    body.acc[i] = new Motion(bytes[index + 2], bytes[index + 3], bytes[index + 4]);
                }
                body.ecg = new int[3];
                for (int i = 0; i < body.ecg.length; i++) {
                    int index = i * 2;
                    body.ecg[i] = BitUtils.bytesToInt(bytes[index + 14], bytes[index + 15]);
                }
                return body;
            } else if (1 < bytes[1] && bytes[1] <= 28) {
                BodyTwoPacket body = new BodyTwoPacket();
                body.raw = bytes;
                body.payload = copyBytes(bytes, 2, 18);
                body.marker = bytes[0];
                body.index = bytes[1];
                body.ecg = new int[9];
                for (int i = 0; i < body.ecg.length; i++) {
                    int index = i * 2;
                    body.ecg[i] = BitUtils.bytesToInt(bytes[index + 2], bytes[index + 3]);
                }
                return body;
            } else if (bytes[1] == 29) {
                BodyPacket3 body = new BodyPacket3();
                body.raw = bytes;
                // The payload is 17 bytes so that the CRC high byte in byte 19 stays out of the
                // checksummed data.
                body.payload = copyBytes(bytes, 2, 17);
                body.marker = bytes[0];
                body.index = bytes[1];
                body.ecg = new int[4];
                for (int i = 0; i < body.ecg.length; i++) {
                    int index = i * 2;
                    body.ecg[i] = BitUtils.bytesToInt(bytes[index + 2], bytes[index + 3]);
                }
                // Only the sub-second part is kept: a decoded value of 1234 gives 234.
                body.millis = ByteUtils.byte2UnsignedInt(bytes[10], bytes[11]) % 1000;
                body.hr = ByteUtils.byte2UnsignedInt(bytes[12], bytes[13]);
                body.rwl = new int[5];
                for (int i = 0; i < body.rwl.length; i++) {
                    int index = i + 14;
                    int d = (bytes[index] & 0xFF);
                    // 0xFF in a value slot is read as -1, and any other byte as its unsigned
                    // value.
                    body.rwl[i] = d == 0xFF ? -1 : d;
                }
                body.crcHigh = bytes[19];
                return body;
            } else if (bytes[1] == 30) {
                EndPacket end = new EndPacket();
                end.raw = bytes;
                end.marker = bytes[0];
                end.index = bytes[1];
                // Only the CRC low byte is read. No payload is set for this packet.
                end.crcLow = bytes[2];
                return end;
            } else {
                return null;
            }
        }
    }
}
