/*
 * Reads the firmware and hardware versions through ReadHelper.readFWVersion instead of writing a
 * request frame. The returned text is split on semicolons, and the first two pieces go to
 * onComplete as fwVersion and hwVersion.
 */
package com.brirotro.sdk.command6;

import androidx.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取版本
 * 读取内容 : "固件版本;硬件版本"
 */
public class ReadVersionCommand extends RealCommand {

    public ReadVersionCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public int getType() {
        return 1016;
    }

    @Override
    public byte[] getRequestData() {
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
            // Example: "1.2.1.0027;B" gives fwVersion "1.2.1.0027" and hwVersion "B", and any
            // pieces after the second are ignored. Text without a semicolon throws at items[1],
            // and the catch turns that into a parse error.
            String[] items = info.split(";");
            Map<String, Object> ecgVersion = new HashMap<>();
            ecgVersion.put("fwVersion", items[0]);
            ecgVersion.put("hwVersion", items[1]);
            onComplete(ecgVersion);
        } catch (Exception e) {
            onDataParseError(result);
        }
    }

    @Override
    public void doWriteCharacter() {
        ReadHelper.getInstance().readFWVersion(device, this);
    }

}
