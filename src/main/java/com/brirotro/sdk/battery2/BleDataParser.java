/*
 * Decodes 20-byte mode-zero frames and groups them into one record per header-to-end sequence.
 * onRawData decodes each frame into a header, body or end packet and hands it to the shared
 * PacketCollector. The collector returns a merged DataRecord only for an end packet. onRawData
 * then adds device details, time and device settings to that record and passes it to the listener.
 */
package com.brirotro.sdk.battery2;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.data.EcgPackets;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.WorkMode;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.parser.DataReceiver;
import com.brirotro.sdk.utils.BleParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 模式零数据解析，按照数据帧类型收集数据包，收到结尾帧后合并上报
 */
public class BleDataParser implements DataReceiver {

    public PacketCollector collector = new PacketCollector();

    @Override
    public void onRawData(Device device, final byte[] btValues, DataReceiveListener listener) {
        // Frames that are null or not exactly 20 bytes are dropped silently; the indexes below, up
        // to 17, rely on this length.
        if (btValues == null || btValues.length != 20)
            return;
        // Byte 3 gives the frame kind: 0 is a header, 1 or 2 is a body, and 3 is an end; any other
        // value is ignored.
        switch (btValues[3]) {
            case 0:
                EcgPackets.HeaderPacket header = new EcgPackets.HeaderPacket();
                // Bytes 4, 5 and 6, each masked to the range 0 to 255, become the three motion
                // values.
                Motion motion = new Motion(BleParserUtils.checkOneByteValue(btValues[4] & 0xff), BleParserUtils.checkOneByteValue(btValues[5] & 0xff), BleParserUtils.checkOneByteValue(btValues[6] & 0xff));
                int[] ecgHeader = new int[4];
                int index = 0;
                // j runs from 5 to 8, so start is 10, 12, 14 and 16, and byte pairs 10-11 through
                // 16-17 become four ECG values.
                for (int j = 5; j < 9; j++) {
                    int start = j * 2;
                    ecgHeader[index++] = BitUtils.bytesToInt(btValues[start], btValues[start + 1]);
                }
                header.motion = motion;
                header.ecg = ecgHeader;
                header.time = System.currentTimeMillis();
                collector.collect(device, header);
                break;
            case 1:
            case 2:
                int[] ecg = new int[7];
                // i runs from 2 to 8, so start is 4 through 16, and the seven byte pairs 4-5
                // through 16-17 become seven ECG values.
                for (int i = 2; i < 9; i++) {
                    int start = i * 2;
                    ecg[i - 2] = BitUtils.bytesToInt(btValues[start], btValues[start + 1]);
                }
                EcgPackets.BodyPacket body = new EcgPackets.BodyPacket();
                body.ecg = ecg;
                collector.collect(device, body);
                break;
            case 3:
                int[] ecgDatas = new int[7];
                for (int i = 2; i < 9; i++) {
                    int start = i * 2;
                    ecgDatas[i - 2] = BitUtils.bytesToInt(btValues[start], btValues[start + 1]);
                }
                EcgPackets.EndPacket end = new EcgPackets.EndPacket();
                end.ecg = ecgDatas;
                // The end packet makes the collector merge its list, clear it and return the
                // combined record.
                DataRecord dataRecord = collector.collect(device, end);
                dataRecord.deviceID = device.getId();
                dataRecord.deviceSN = device.getSn();
                dataRecord.deviceName = device.getName();
                dataRecord.deviceModel = device.getModel();
                // This replaces the header time that collect set, so the reported time is when the
                // end frame arrived.
                dataRecord.setTime(System.currentTimeMillis());
                dataRecord.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                dataRecord.putData(DataType.DataKey.accAccuracy, DeviceInfoUtils.getAccSamplingAccuracy(device));
                VitalLog.printI("handleDataReceived -- onReceiveModeData: mode zero");
                LogUtils.v(dataRecord.toString());
                // The listener gets the record under "data" and the mode under "type"; with a null
                // listener the record is only logged.
                Map<String, Object> map = new HashMap<>();
                map.put("data", dataRecord);
                map.put("type", WorkMode.ZERO_ECGACC);
                if (listener != null) {
                    listener.onReceiveData(device, map);
                }
                break;
        }
    }

    /**
     * 按帧顺序收集数据包，收到结尾帧后合并为一条记录
     */
    public static class PacketCollector {
        /**
         * Holds the packets received since the last header, in arrival order, and keeps them
         * between calls.
         */
        public ArrayList<EcgPackets.Packet> packets = new ArrayList<>();

        public DataRecord collect(Device device, EcgPackets.Packet packet) {
            // A header starts a new sequence and discards any unfinished packets before storing
            // itself.
            if (packet.type == EcgPackets.PacketType.HEADER) {
                packets.clear();
                packets.add(packet);
            } else {
                // Body and end packets are appended even if no header has arrived yet.
                packets.add(packet);
                if (packet.type == EcgPackets.PacketType.END) {
                    DataRecord dataRecord = new DataRecord();
                    dataRecord.deviceID = device.getId();
                    dataRecord.deviceSN = device.getSn();
                    dataRecord.deviceModel = device.getModel();
                    dataRecord.putData(DataType.DataKey.time, System.currentTimeMillis());
                    // Arrays go to addECG in list order, so a sequence with two body frames
                    // supplies 4 + 7 + 7 + 7 = 25 values.
                    for (EcgPackets.Packet pk : packets) {
                        if (pk.type == EcgPackets.PacketType.HEADER) {
                            EcgPackets.HeaderPacket header = (EcgPackets.HeaderPacket) pk;
                            dataRecord.setTime(header.time);
                            Motion[] motions = new Motion[1];
                            motions[0] = header.motion;
                            dataRecord.addACC(motions);
                            dataRecord.addECG(header.ecg);
                        } else if (pk.type == EcgPackets.PacketType.BODY) {
                            dataRecord.addECG(((EcgPackets.BodyPacket) pk).ecg);
                        } else if(pk.type == EcgPackets.PacketType.END) {
                            dataRecord.addECG(((EcgPackets.EndPacket) pk).ecg);
                        }
                    }
                    packets.clear();
                    return dataRecord;
                }
            }
            // Header and body packets return null; only an end packet yields a record.
            return null;
        }
    }

}
