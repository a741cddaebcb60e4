/*
 * Reads device information through ReadHelper instead of writing a request frame, then splits the
 * returned text on semicolons. The pieces are mapped in order onto the DeviceInfoKey names, and
 * the whole text is kept under "info". filterDeviceInfo then adjusts the map for the VV330_1 model
 * before it goes to onComplete.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoCommand extends RealCommand {

    /**
     * Declaration order is the field order in the reply: the first semicolon-separated piece maps
     * to manufacturer and the eighth to accSamplingAccuracy.
     */
    public enum DeviceInfoKey {
        manufacturer, model, ecgSamplingFrequency, encryption, magnification, hasHR, accSamplingFrequency, accSamplingAccuracy,
    }

    public DeviceInfoCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    /**
     * Changes the given map in place. Maps whose model is not VV330_1 are returned untouched.
     */
    public static void filterDeviceInfo(Map<String, Object> vivalinkEcgDeviceInfo) {
        // 仅处理 VV330_1
        DeviceModel deviceModel = DeviceInfoUtils.getModelFromVivalinkEcgDeviceInfo(vivalinkEcgDeviceInfo);
        if (!DeviceInfoUtils.isVV330_1(deviceModel)) {
            return;
        }
        // 去除 ACC采样频率
        vivalinkEcgDeviceInfo.remove(DeviceInfoKey.accSamplingFrequency.toString());

        // 从 info 中去除 "250Hz;"
        if (vivalinkEcgDeviceInfo.get("info") != null) {
            // The cast relies on "info" holding a String, which onResponse always stores.
            String v = (String) vivalinkEcgDeviceInfo.get("info");
            v = v.replace("250Hz;", "");
            vivalinkEcgDeviceInfo.put("info", v);
        }

    }

    @Override
    public int getType() {
        return 1018;
    }

    @Override
    public byte[] getRequestData() {
        // No frame is written for this command, because doWriteCharacter reads from the device
        // through ReadHelper instead.
        return null;
    }

    @Override
    public void parseResponse(byte[] result) {
        // A null read result is dropped without calling onComplete or onDataParseError.
        if (result == null) {
            return;
        }
        parse(result);
    }

    @Override
    public void onResponse(byte[] result) {
        try {
            String info = new String(result);
            String[] items = info.split(";");
            Map<String, Object> ecgDeviceInfo = new HashMap<>();
            // The loop stops at the shorter of the two counts. Extra pieces are ignored and
            // missing ones leave their keys absent; e.g. five pieces fill manufacturer through
            // magnification only.
            for (int i = 0; i < items.length && i < DeviceInfoKey.values().length; i++) {
                ecgDeviceInfo.put(DeviceInfoKey.values()[i].toString(), items[i]);
            }
            ecgDeviceInfo.put("info", info);
            filterDeviceInfo(ecgDeviceInfo);
            onComplete(ecgDeviceInfo);
        } catch (Exception e) {
            // Any exception, such as the one new String throws on a null array, is reported as a
            // parse error.
            onDataParseError(result);
        }
    }


    @Override
    public void doWriteCharacter() {
        ReadHelper.getInstance().readDeviceInfo(device, this);
    }
}
