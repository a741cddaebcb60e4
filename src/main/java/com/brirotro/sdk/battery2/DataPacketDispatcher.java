/*
 * Routes device frames to a parser chosen by mode and forwards battery data to a
 * BatteryDataHandler. receiveData decrypts first when the device uses encryption, then picks a
 * parser from byte 2. onData, parseBattery and reset all go to the battery handler, and reset also
 * calls resetTimes on the mode-one receiver.
 */
package com.brirotro.sdk.battery2;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.crypto.DataCipher;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.parser.DataParser;

/**
 * 数据包分发模式，按照数据帧类型，进行分发不同数据包处理
 */
public class DataPacketDispatcher implements DataParser {

    public Device device;
    public DataReceiveListener listener;

    public BatteryDataHandler parser;
    public BleDataParser modeZeroParser;
    public ModeOneReceiver modeOneParser;
    public ModeTwoReceiver modeTwoParser;
    public ModeThreeReceiver modeFiveSixParser;

    /**
     * The master is used only by the battery handler; each mode parser is created once here and
     * reused for every frame.
     */
    public DataPacketDispatcher(DeviceMaster master, Device device, DataReceiveListener listener) {
        modeZeroParser = new BleDataParser();
        modeOneParser = new ModeOneReceiver();
        modeTwoParser = new ModeTwoReceiver();
        modeFiveSixParser = new ModeThreeReceiver();
        parser = new BatteryDataHandler(master, device, listener);
        this.device = device;
        this.listener =listener;
    }

    /**
     * 重置解析状态
     */
    @Override
    public void reset() {
        parser.reset();
        modeOneParser.resetTimes();
    }

    @Override
    public void onData(byte[] data) {
        parser.parseBatteryData(data);
    }

    @Override
    public BatteryInfo parseBattery(byte chargeState, byte voltageLevel, byte[] voltageByteArray) {
        return parser.createBatteryInfo(chargeState, voltageLevel, voltageByteArray);
    }

    @Override
    public void receiveData(byte[] data) {
        //加解密
        if (DeviceInfoUtils.isEncryption(device)) {
            // This runs before the switch, so byte 2 is read only after decryption.
            DataCipher.decrypt(data, device.getName(), DeviceInfoUtils.getHwVersion(device));
            LogUtils.v(device.getId() + ", data\u258cdecrypted: " + ByteUtils.getRawData(data));
        }
        // Byte 2 picks the parser: 0 goes to BleDataParser, 1 or 2 to mode one, 3 to mode two, and
        // 5 or 6 to ModeThreeReceiver; any other value, including 4, is dropped. data must hold at
        // least 3 bytes.
        switch (data[2]) {
            case 0:
                modeZeroParser.onRawData(device, data, listener);
                break;
            case 1:
            case 2:
                modeOneParser.onFrameReceived(device, data, listener);
                break;
            case 3:
                modeTwoParser.onFrameReceived(device, data, listener);
                break;
            case 5:
            case 6:
                modeFiveSixParser.onFrameReceived(device, data, listener);
                break;
        }
    }

    /**
     * 判断信息类型是否是已知类型
     */
    public static boolean isKnownPacketType(byte[] byteValue) {
        // Accepts the same byte-2 values that receiveData routes, so the two lists must be changed
        // together.
        return byteValue[2] == 0 ||
                byteValue[2] == 1 ||
                byteValue[2] == 2 ||
                byteValue[2] == 3 ||
                byteValue[2] == 5 ||
                byteValue[2] == 6;
    }

}
