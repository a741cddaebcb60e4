/*
 * Collects the bytes of one incoming package in data, capped at totalSize. It also decodes
 * payloads into maps handed to a Callback: either JSON device-info text or a fixed 13-byte
 * real-time record.
 */
package com.brirotro.sdk.command.checkmeo2;

import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.utils.ArrayUtils;
import com.brirotro.sdk.utils.GSON;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PackageData {
    public byte header;
    public int packageNumber;
    public byte CMD;
    public byte nCMD;
    public byte crc8;
    public byte[] buf = new byte[0];
    /**
     * Integer.MAX_VALUE means no limit: nothing is cut, and isFull stays false until a real size
     * is set.
     */
    public int totalSize = Integer.MAX_VALUE;
    public int bufSize;
    public byte[] data = new byte[0];


    /**
     * Replaces data with ArrayUtils.contact(data, bytes) and then cuts anything past totalSize.
     * For example, if that gives 13 bytes with totalSize 10, bytes 10 to 12 are dropped.
     */
    public void addBytes(byte... bytes) {
        data = ArrayUtils.contact(data, bytes);
        if (data.length > totalSize) {
            data = Arrays.copyOfRange(data, 0, totalSize);
        }
    }

    public int getSize() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isFull() {
        return data.length == totalSize;
    }

    private void parseDeviceInfo(byte[] buf, Callback callback) {
        // Uses the platform charset. trim also strips NUL padding, since it removes every leading
        // and trailing char up to U+0020.
        String json = new String(buf).trim();
        Map<String, Object> info = GSON.fromJson(json, sMapType);
        if (callback != null) {
            callback.onComplete(info);
        }
    }

    /**
     * Record layout: byte 0 spo2, bytes 1-2 pr, 3-6 steps, 7 battery, 8 charger status, 9-12
     * reserve, with multi-byte fields little-endian. Single bytes and pr are masked to unsigned
     * values, so pr bytes 2C 01 give 300.
     */
    private void parserRealTimeData(byte[] buf , Callback callback){
        byte spo2 = ByteBuffer.wrap(Arrays.copyOfRange(buf, 0, 1)).get();
        short pr = ByteBuffer.wrap(Arrays.copyOfRange(buf, 1,3)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        int steps = ByteBuffer.wrap(Arrays.copyOfRange(buf, 3,7)).order(ByteOrder.LITTLE_ENDIAN).getInt();

        byte battery = ByteBuffer.wrap(Arrays.copyOfRange(buf, 7, 8)).get();
        byte chargerStatus = ByteBuffer.wrap(Arrays.copyOfRange(buf, 8, 9)).get();
        int reserve = ByteBuffer.wrap(Arrays.copyOfRange(buf, 9,13)).order(ByteOrder.LITTLE_ENDIAN).getInt();

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("spo2", spo2 & 0xff);
        data.put("pr", pr & 0xffff);
        data.put("steps", steps);
        data.put("battery", battery & 0xff);
        data.put("chargerStatus", chargerStatus & 0xff);
        data.put("reserve", reserve);

        if (callback != null) {
            callback.onComplete(data);
        }
    }

    private static Type sMapType = new TypeToken<LinkedHashMap<String, Object>>() {
    }.getType();
}
