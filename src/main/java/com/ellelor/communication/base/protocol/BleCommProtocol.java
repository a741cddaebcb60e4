package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.ble.BleUnPackageData;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

/**
 * The iHealth product protocol over BLE for one device. A command goes out as one frame
 * [B0, length, 0, sequence, command..., checksum] when it fits 20 bytes, else as parts whose
 * third byte holds the part count less one (high nibble) and the part index (low nibble, the
 * first part highest). Answers are reassembled by {@link BleUnPackageData}.
 */
public class BleCommProtocol implements BaseCommProtocol {

    private static final int MAX_FRAME = 20;

    private final BaseComm comm;
    private final String mac;
    private final BleUnPackageData unpacker = new BleUnPackageData();
    private NewDataCallback insSet;
    private int sequence = 0;

    public BleCommProtocol(BaseComm comm, String mac, NewDataCallback insSet) {
        this.comm = comm;
        this.mac = mac;
        setInsSet(insSet);
        comm.addProtocol(mac, this);
    }

    @Override
    public void setInsSet(NewDataCallback callback) {
        insSet = callback;
        unpacker.addBleCommCallback(callback);
    }

    @Override
    public boolean isIdentified() {
        return insSet != null;
    }

    @Override
    public void packageData(byte[] data) {
        packageData(mac, data);
    }

    @Override
    public synchronized void packageData(String mac, byte[] data) {
        int room = MAX_FRAME - 5;
        int parts = Math.max(1, (data.length + room - 1) / room);
        for (int part = 0; part < parts; part++) {
            int start = part * room;
            int length = Math.min(room, data.length - start);
            byte[] frame = new byte[length + 5];
            frame[0] = (byte) 0xB0;
            frame[1] = (byte) (length + 2);
            frame[2] = (byte) (parts == 1 ? 0 : ((parts - 1) << 4) | (parts - 1 - part));
            frame[3] = (byte) sequence;
            System.arraycopy(data, start, frame, 4, length);
            int sum = 0;
            for (int i = 2; i < frame.length - 1; i++) {
                sum += frame[i];
            }
            frame[frame.length - 1] = (byte) sum;
            sequence = (sequence + 2) & 0xFF;
            comm.sendData(mac, frame);
        }
    }

    @Override
    public void packageDataAsk(byte[] data) {
    }

    @Override
    public void packageDataFinish() {
    }

    @Override
    public void unPackageData(byte[] data) {
        unpacker.unPackageData(data);
    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
        if (insSet != null) {
            insSet.haveNewDataUuid(uuid, data);
        }
    }

    @Override
    public void destroy() {
        comm.addProtocol(mac, null);
    }
}
