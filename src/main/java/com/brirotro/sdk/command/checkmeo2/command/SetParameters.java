/*
 * Turns the settings in params into a JSON object, encodes it as zero-terminated ASCII, and frames
 * it with a header, payload length and CRC8. isParameterOK must succeed first, because the SetTIME
 * value is unboxed without a null check.
 */
package com.brirotro.sdk.command.checkmeo2.command;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.ArrayUtils;
import com.brirotro.sdk.utils.DateFormat;

import java.nio.charset.StandardCharsets;

/**
 * 设置参数
 */
public class SetParameters extends BaseCommand {

    /**
     * getRequestData uses string literals equal to these keys, so renaming a key means changing
     * both places.
     */
    public static final String KEY_SetTIME   = "SetTIME";
    public static final String KEY_SetOxiThr = "SetOxiThr";
    public static final String KEY_SetMotor  = "SetMotor";
    public static final String KEY_SetPedtar = "SetPedtar";

    public SetParameters(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {

        JsonObject mJsonObject = new JsonObject();
        // SetTIME is always sent, formatted as "yyyy-MM-dd,HH:mm:ss"; a null value would throw
        // NullPointerException when unboxed to long.
        mJsonObject.addProperty("SetTIME", DateFormat.format((long) params.get("SetTIME"), "yyyy-MM-dd,HH:mm:ss"));
        // Optional integers are added only when present and are sent as decimal strings; SetMotor
        // 3 becomes "3".
        if (params.get("SetOxiThr") != null)
            mJsonObject.addProperty("SetOxiThr", ((int) params.get("SetOxiThr")) + "");

        if (params.get("SetMotor") != null)
            mJsonObject.addProperty("SetMotor", ((int) params.get("SetMotor")) + "");

        if (params.get("SetPedtar") != null)
            mJsonObject.addProperty("SetPedtar", ((int) params.get("SetPedtar")) + "");
        String str = new Gson().toJson(mJsonObject);

        byte[] mParameter = str.getBytes(StandardCharsets.US_ASCII);
        // A 0x00 terminator is appended, and the length field counts it: a 40-character JSON
        // string gives length 41.
        byte[] data = ArrayUtils.contact(mParameter, (byte) 0x00);

        PackageData mPackageData = new PackageData();
        mPackageData.addBytes((byte) 0xAA);
        mPackageData.addBytes((byte) Integer.parseInt("16", 16));
        mPackageData.addBytes((byte) Integer.parseInt("E9", 16));
        mPackageData.addBytes(getLittleEndian(0));
        mPackageData.addBytes(getLittleEndian(data.length));
        mPackageData.addBytes(data);
        // The checksum covers header, length and payload, so it must be added last.
        mPackageData.addBytes((byte) CRC8.crc8(mPackageData.getData()));
        return mPackageData.getData();
    }

    @Override
    public int getType() {
        return CommandType.setParameters;
    }

    @Override
    public boolean isParameterOK() {

        // The checks run in order and && stops at the first one that fails, so only that failure
        // is reported.
        return isTypeParameterOK(Long.class, params.get(KEY_SetTIME), KEY_SetTIME)
                && isTypeParameterOK(Integer.class, params.get(KEY_SetOxiThr), KEY_SetOxiThr, false)
                && isTypeParameterOK(Integer.class, params.get(KEY_SetMotor), KEY_SetMotor, false)
                && isTypeParameterOK(Integer.class, params.get(KEY_SetPedtar), KEY_SetPedtar, false);
    }

}
