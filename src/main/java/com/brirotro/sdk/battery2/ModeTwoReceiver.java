/*
 * Decodes 20-byte frames carrying RRI and ECG values into header, subhead, body and end packets,
 * and on the end packet merges every gathered packet into one DataRecord for the listener. Byte 3
 * selects the kind: 0 header, 1 subhead, 0x02 to 0x24 body, 0x25 end. Other values are ignored,
 * including bytes above 0x7F, which are negative. A full sequence of 35 bodies and one end would
 * carry 35 × 7 + 5 = 250 ECG values, but that count is never checked.
 */
package com.brirotro.sdk.battery2;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.codec.BitUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.WorkMode;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.data.DataRecord;
import com.brirotro.sdk.packet.ModeTwoData.ModeTwoBody;
import com.brirotro.sdk.packet.ModeTwoData.ModeTwoEnd;
import com.brirotro.sdk.packet.ModeTwoData.ModeTwoHeader;
import com.brirotro.sdk.packet.ModeTwoData.ModeTwoPacket;
import com.brirotro.sdk.packet.ModeTwoData.ModeTwoPacketType;
import com.brirotro.sdk.packet.ModeTwoData.ModeTwoSubhead;
import com.brirotro.sdk.receiver.DataReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ModeTwoReceiver implements DataReceiver {

    /**
     * One packet list a receiver; each device's DataPacketDispatcher has its own receivers.
     */
    public ModeTwoAssembler assembler = new ModeTwoAssembler();

    @Override
    public void onFrameReceived(Device device, byte[] frame, DataReceiveListener listener) {
        if (frame == null || frame.length != 20) {
            return;
        }

        // A header keeps lead state from byte 10, time from bytes 4 to 9 (0 if they do not parse)
        // and five unsigned rwl bytes, 11 to 15.
        if (frame[3] == 0x00) {
            ModeTwoHeader modeTwoHeader = new ModeTwoHeader();
            modeTwoHeader.leadOn = frame[10] == 001;
            byte[] bt = new byte[6];
            System.arraycopy(frame, 4, bt, 0, bt.length);
            Date date = BitUtils.parseTime(bt);
            modeTwoHeader.time = date != null ? date.getTime() : 0;
            int[] rwl = new int[5];
            for (int i = 11; i < 16; i++) {
                rwl[i - 11] = frame[i] & 0xFF;
            }
            modeTwoHeader.rwl = rwl;
            assembler.addPackage(device, modeTwoHeader);
        } else if (frame[3] == 0x01) {
            int[] rri = new int[5];
            // Five big-endian unsigned RRI values from bytes 4 to 13: i = 0 reads bytes 4 and 5,
            // and i = 8 reads bytes 12 and 13.
            for (int i = 0; i < 10; i++) {
                if (i % 2 == 0) {
                    rri[i / 2] = ((frame[i + 4] & 0xFF) << 8) | (frame[i + 5] & 0xFF);
                }
            }
            ModeTwoSubhead modeTwoSubhead = new ModeTwoSubhead();
            modeTwoSubhead.rri = rri;
            assembler.addPackage(device, modeTwoSubhead);
        } else if (frame[3] > 0x01 && frame[3] < 0x25) {
            int[] ecg = new int[7];
            // Seven ECG samples, each built by BitUtils.toShort from a byte pair: i = 2 reads
            // bytes 4 and 5, and i = 8 reads bytes 16 and 17.
            for (int i = 2; i < 9; i++) {
                ecg[i-2] = BitUtils.toShort(frame[i * 2], frame[i * 2 + 1]);
            }
            ModeTwoBody modeTwoBody = new ModeTwoBody();
            modeTwoBody.ecg = ecg;
            assembler.addPackage(device, modeTwoBody);
        } else if (frame[3] == 0x25) {
            int[] ecg = new int[5];
            // Five samples from bytes 4 to 13, paired the same way as in the body.
            for (int i = 2; i < 7; i++) {
                ecg[i-2] = BitUtils.toShort(frame[i * 2], frame[i * 2 + 1]);
            }
            ModeTwoEnd modeTwoEnd = new ModeTwoEnd();
            modeTwoEnd.ecg = ecg;
            DataRecord d = assembler.addPackage(device, modeTwoEnd);
            if (d != null) {
                VitalLog.printI("handleDataReceived -- onReceiveModeData: mode two");
                LogUtils.v(d.toString());
                d.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                // Magnification is set only here, because the assembler does not set it; accuracy
                // is fixed at 32.
                d.putData(DataType.DataKey.accAccuracy, 32);

                final Map<String, Object> map = new HashMap<>();
                map.put("data", d);
                map.put("type", WorkMode.TWO_RRIECG);
                if (listener != null) {
                    // Called on the thread that delivered the frame, not posted to another thread.
                    listener.onReceiveData(device, map);
                }
            }
        }

    }

    /**
     * One list of packets in arrival order, since this mode has a single stream.
     */
    public static class ModeTwoAssembler {
        public ArrayList<ModeTwoPacket> packages = new ArrayList<>();

        public DataRecord addPackage(Device device, ModeTwoPacket pkg) {
            // A header discards the packets of an unfinished record. If no header comes before the
            // end, the packets are still merged, and the record then has no time or lead state.
            if (pkg.type == ModeTwoPacketType.HEADER) {
                packages.clear();
                packages.add(pkg);
            } else {
                packages.add(pkg);
            }

            if (pkg.type == ModeTwoPacketType.END) {
                DataRecord d = new DataRecord();
                d.deviceID = device.getId();
                d.deviceSN = device.getSn();
                d.deviceName = device.getName();
                d.deviceModel = device.getModel();
                // Values are appended in arrival order, and ECG samples from the bodies and the
                // end are joined in that order, so a lost or reordered frame shifts the samples
                // that follow it.
                for (final ModeTwoPacket p : packages) {
                    if (p.type == ModeTwoPacketType.HEADER) {
                        ModeTwoHeader headerPkg = (ModeTwoHeader) p;
                        d.putData(DataType.DataKey.time, headerPkg.time);
                        d.setTime(headerPkg.time);
                        d.putData(DataType.DataKey.leadOn, headerPkg.leadOn);
                        d.addRWL(headerPkg.rwl);
                    } else if (p.type == ModeTwoPacketType.SUBHEAD) {
                        ModeTwoSubhead subPkg = (ModeTwoSubhead) p;
                        d.addRRI(subPkg.rri);
                    } else if (p.type == ModeTwoPacketType.BODY) {
                        ModeTwoBody bodyPkg = (ModeTwoBody) p;
                        d.addECG(bodyPkg.ecg);
                    } else if (p.type == ModeTwoPacketType.END) {
                        ModeTwoEnd endPkg = (ModeTwoEnd) p;
                        d.addECG(endPkg.ecg);
                    }
                }
                // Cleared after every end packet, so the next record starts empty.
                packages.clear();
                return d;
            }

            return null;
        }
    }
}
