/*
 * Decodes 20-byte RRI frames into header, body and end packets, and on each end packet assembles
 * one stream's packets into a DataRecord that goes straight to the listener on the calling thread.
 * Byte 3 selects the packet kind. Byte 2 equal to 6 marks a packet as secondary, and
 * ModeThreeAssembler keeps those packets in their own list, so primary and secondary records can
 * interleave. Packets are neither sorted nor counted, and no command is sent back to the device.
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
import com.brirotro.sdk.packet.ModeThreeData.ModeThreeBody;
import com.brirotro.sdk.packet.ModeThreeData.ModeThreeEnd;
import com.brirotro.sdk.packet.ModeThreeData.ModeThreeHeader;
import com.brirotro.sdk.packet.ModeThreeData.ModeThreePacket;
import com.brirotro.sdk.packet.ModeThreeData.ModeThreePacketType;
import com.brirotro.sdk.receiver.DataReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ModeThreeReceiver implements DataReceiver {

    /**
     * One assembler a receiver; each device's DataPacketDispatcher has its own receivers.
     */
    public ModeThreeAssembler assembler = new ModeThreeAssembler();

    @Override
    public void onFrameReceived(Device device, byte[] frame, DataReceiveListener listener) {
        if (frame == null || frame.length != 20) {
            return;
        }

        // Only lead state (byte 10) and time (bytes 4 to 9, 0 if they do not parse) are kept from
        // a header.
        if (frame[3] == 0) {
            ModeThreeHeader modeThreeHeader = new ModeThreeHeader();
            modeThreeHeader.leadOn = frame[10] == 1;
            byte[] bt = new byte[6];
            System.arraycopy(frame, 4, bt, 0, bt.length);
            Date date = BitUtils.parseTime(bt);
            modeThreeHeader.time = date != null ? date.getTime() : 0;
            modeThreeHeader.secondary = frame[2] == 6;
            assembler.addPackage(device, modeThreeHeader);
        } else if (frame[3] == 1 || frame[3] == 2 || frame[3] == 3) {
            ModeThreeBody modeThreeBody = new ModeThreeBody();
            int[] rri = new int[7];
            // Only even i do work, giving seven big-endian unsigned values: i = 0 reads bytes 4
            // and 5, and i = 12 reads bytes 16 and 17.
            for (int i = 0; i < 14; i++) {
                if (i % 2 == 0) {
                    rri[i / 2] = ((frame[i + 4] & 0xFF) << 8) | (frame[i + 5] & 0xFF);
                }
            }
            modeThreeBody.rri = rri;
            modeThreeBody.secondary = frame[2] == 6;
            assembler.addPackage(device, modeThreeBody);
        } else if (frame[3] == 4) {
            // Codes other than 0 to 4 create no packet and are ignored.
            ModeThreeEnd modeThreeEnd = new ModeThreeEnd();
            int[] rri = new int[4];
            // Four values from bytes 4 to 11, paired the same way as in the body.
            for (int i = 0; i < 8; i++) {
                if (i % 2 == 0) {
                    rri[i / 2] = ((frame[i + 4] & 0xFF) << 8) | (frame[i + 5] & 0xFF);
                }
            }
            modeThreeEnd.rri = rri;
            modeThreeEnd.secondary = frame[2] == 6;
            DataRecord d = assembler.addPackage(device, modeThreeEnd);
            // addPackage returns a record for every end packet, so each end frame reaches the
            // listener when one is given.
            if (d != null) {
                VitalLog.printI("handleDataReceived -- onReceiveModeData: mode three");
                LogUtils.v(d.toString());
                d.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                // Replaces the accuracy that addPackage took from DeviceInfoUtils with the fixed
                // value 32; magnification is written again with the same value.
                d.putData(DataType.DataKey.accAccuracy, 32);

                final Map<String, Object> map = new HashMap<>();
                map.put("data", d);
                map.put("type", WorkMode.THREE_RRI);
                if (listener != null) {
                    // Called directly rather than posted, so the listener runs on the thread that
                    // delivered the frame.
                    listener.onReceiveData(device, map);
                }
            }
        }

    }

    /**
     * Holds the primary and secondary streams' packets, each from its header up to its end packet.
     */
    public static class ModeThreeAssembler {
        public ArrayList<ModeThreePacket> packages = new ArrayList<>();
        public ArrayList<ModeThreePacket> secondPackages = new ArrayList<>();

        /**
         * A header clears only its own stream's list, which discards an unfinished earlier record
         * of that stream; every packet, the header included, is then appended. A record is
         * returned only for an end packet.
         */
        public DataRecord addPackage(Device device, ModeThreePacket pkg) {
            // secondary packets (frame[2] == 6) are collected in their own list
            boolean secondary = false;
            if (pkg.secondary) {
                secondary = true;
                if (pkg.type == ModeThreePacketType.HEADER) {
                    secondPackages.clear();
                    secondPackages.add(pkg);
                } else {
                    secondPackages.add(pkg);
                }
            } else {
                if (pkg.type == ModeThreePacketType.HEADER) {
                    packages.clear();
                    packages.add(pkg);
                } else {
                    packages.add(pkg);
                }
            }

            if (pkg.type == ModeThreePacketType.END) {
                DataRecord d = new DataRecord();
                d.deviceID = device.getId();
                d.deviceSN = device.getSn();
                d.deviceName = device.getName();
                d.deviceModel = device.getModel();
                d.putData(DataType.DataKey.magnification, DeviceInfoUtils.getMagnification(device));
                d.putData(DataType.DataKey.accAccuracy, DeviceInfoUtils.getAccSamplingAccuracy(device));
                // The end packet's own flag picks the list, so an end with no header before it in
                // that list builds a record without time or lead state.
                if (secondary) {
                    fillData(secondPackages, d);
                    secondPackages.clear();
                } else {
                    fillData(packages, d);
                    packages.clear();
                }
                // The list was cleared before returning, so the stream's next record starts empty.
                return d;
            }

            return null;
        }

        /**
         * Merges in arrival order: the header gives time and lead state, body and end add their
         * RRI values, and the flash key takes the end packet's secondary flag.
         */
        public final void fillData(ArrayList<ModeThreePacket> packages, DataRecord d) {
            for (ModeThreePacket packet : packages) {
                if (packet.type == ModeThreePacketType.HEADER) {
                    ModeThreeHeader headerPkg = (ModeThreeHeader) packet;
                    d.putData(DataType.DataKey.time, headerPkg.time);
                    d.setTime(headerPkg.time);
                    d.putData(DataType.DataKey.leadOn, headerPkg.leadOn);
                } else if (packet.type == ModeThreePacketType.BODY) {
                    ModeThreeBody bodyPkg = (ModeThreeBody) packet;
                    d.addRRI(bodyPkg.rri);
                } else if (packet.type == ModeThreePacketType.END) {
                    ModeThreeEnd endPkg = (ModeThreeEnd) packet;
                    d.addRRI(endPkg.rri);
                    d.putData(DataType.DataKey.flash, endPkg.secondary);
                }
            }
        }
    }


}
