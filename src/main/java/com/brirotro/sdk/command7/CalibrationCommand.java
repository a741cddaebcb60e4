/*
 * Builds and sends a one-shot calibration read command, then turns the device's 7-byte reply into
 * a map holding a signed calibration value. doWriteCharacter checks the firmware before anything
 * is written. getRequestData supplies the bytes, and onResponse validates and decodes the reply.
 */
package com.brirotro.sdk.command7;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *  指令对象
 */

public class CalibrationCommand extends RealCommand {


    /**
     * @param device：指令操作的设备
     * @param request：指令请求
     * @param callback：指令的回调
     */
    public CalibrationCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public void doWriteCharacter(UUID serviceUUID, UUID characterUUID) {
        String fwVersion = DeviceInfoUtils.getFwVersion(device);
        // Writes only when the device is not on the old ack scheme and its firmware is at least
        // "3.0.0"; for example "2.9.1" gives error 4024 and nothing is sent.
        if (!ReadHelper.isOldAck(device) && VersionUtils.compareVersion(fwVersion, "3.0.0" )>=0) {
            super.doWriteCharacter(serviceUUID, characterUUID);
        }else{
            onError(4024, "unsupported command, fwVersion = "+fwVersion);
        }
    }

    /**
     *
     * @return 指令Byte数组
     */
    @Override
    public byte[] getRequestData() {
        // Five slots: the first three are fixed header and command bytes, and the last two stay
        // zero until initCheckSum runs on the whole array.
        int[] data = new int[5];
        data[0] = 0xFF;
        data[1] = 0xFE;
        data[2] = 0x61;
        initCheckSum(data);
        return ByteUtils.intArray2ByteArray(data);
    }

    /**
     *
     * @return 指令类型Id
     */
    @Override
    public int getType() {
        return 1023;
    }

    @Override
    public void onResponse(byte[] ack) {
        // A reply is accepted only if it is exactly 7 bytes long and byte 2 echoes the request's
        // command byte 0x61; anything else goes to onDataParseError.
        if (ack == null || ack.length!=7 || (ack[2]&0xff)!=0x61) {
            onDataParseError(ack);
            return ;
        }
        Map<String, Object> map = new HashMap<>();
        // byte2SignedInt combines bytes 3 and 4 into the signed calibration value.
        map.put("calibration", ByteUtils.byte2SignedInt(ack[3],ack[4]));
        onComplete(map);
    }

}
