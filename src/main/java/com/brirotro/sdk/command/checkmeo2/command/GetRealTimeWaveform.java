/*
 * Builds a checksummed live-reading request for a Checkme O2 session and decodes each reply into a
 * map of vital signs plus a waveform. The reply is also wrapped as a VitalData record, and the map
 * is handed to onComplete. isParameterOK gates the optional sampleRate before getRequestData
 * encodes it. onRealParser picks one of two byte layouts from the device extras. Both parsers
 * share the session fetched in the constructor: they store each valid waveform sample there and
 * reuse the last stored one for the invalid marker, so sample state carries across replies.
 */
package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.CheckmeO2DeviceSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 获取实时参数
 */
public class GetRealTimeWaveform extends BaseCommand {

    /**
     * Request parameter key; isParameterOK accepts only 0 or 1, and getRequestData sends 0 when
     * the key is absent.
     */
    public static final String KEY_sampleRate = "sampleRate";

    /**
     * Fetched once from DeviceHub at construction and cast, so a handler of another type throws
     * ClassCastException there; the parsers use it for sample carry-over and onRealParser reads
     * device extras through it.
     */
    private CheckmeO2DeviceSession deviceMaster_checkme_o2;

    public GetRealTimeWaveform(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
        deviceMaster_checkme_o2 = (CheckmeO2DeviceSession) DeviceHub.getInstance().getDeviceHandler(device);
    }

    @Override
    public byte[] getRequestData() {

        Integer sampleRate = (Integer) params.get(KEY_sampleRate);
        // Defaulting to 0 means the request always carries a sample-rate field, even when the
        // caller gave none.
        if (sampleRate == null) {
            sampleRate = 0;
        }
        // Frame order is start byte, two command bytes, little-endian 0, little-endian 2 (the slot
        // SetParameters fills with its payload length), the sample rate, then the checksum.
        PackageData mPackageData = new PackageData();
        mPackageData.addBytes((byte) 0xAA);
        mPackageData.addBytes((byte) Integer.parseInt("1B", 16));
        mPackageData.addBytes((byte) Integer.parseInt("E4", 16));
        mPackageData.addBytes(getLittleEndian(0));
        mPackageData.addBytes(getLittleEndian(2));
        mPackageData.addBytes(getLittleEndian(sampleRate));
        // The CRC8 covers every byte added before it, so it has to stay the last addBytes call.
        mPackageData.addBytes((byte) CRC8.crc8(mPackageData.getData()));
        return mPackageData.getData();
    }

    @Override
    public int getType() {
        return CommandType.getRealTimeWaveform;
    }

    @Override
    public boolean isParameterOK() {

        // A null value passes, so the key is optional; any other value besides 0 or 1, such as 2,
        // reports error 5000 with the value and returns false.
        Integer sampleRate = (Integer) params.get(KEY_sampleRate);
        if (sampleRate != null) {
            if (sampleRate != 0 && sampleRate != 1) {
                onError(5000, "parameter sampleRate must be one of {0, 1}， current = " + sampleRate);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRealParser(PackageData response) {
        // This local map hides the inherited request params, so from here on params means the
        // parsed reply.
        byte[] data = response.buf;
        Map<String, Object> params = new LinkedHashMap<>();
        // The extras decide the byte layout. Both layouts share bytes 0 to 4 and keep the waveform
        // length at bytes 10 and 11. Only the Brirotro layout carries pi and a lead byte.
        if (isDeviceValid(device.getExtras())) {
            // spo2、pr、battery、chargerStatus、pi、waveform、leadOnCheckMe
            params.putAll(parseBrirotroDevice(data));
        } else {
            // spo2、pr、battery、chargerStatus、waveform、leadOnCheckMe
            params.putAll(parseGeneralDevice(data));
        }
        // 封装成本地存储的格式
        VitalData vitalData = new VitalData();
        // The same device id goes into both deviceID and deviceId.
        vitalData.deviceID = device.getId();
        vitalData.deviceId = device.getId();
        vitalData.deviceModel = DeviceModel.Checkme_O2;
        vitalData.putData(CheckmeO2Constants.DataKeys.deviceType, vitalData.deviceModel.name());
        vitalData.deviceName = device.getName();
        vitalData.deviceSN = device.getSn();
        // The parser stamps time with the phone's clock at parse time, and that one value also
        // fills receiveTime and, further down, recordTime.
        vitalData.setTime((Long)params.get(DataKey.time));
        vitalData.putData(DataKey.time, params.get(DataKey.time));
        vitalData.putData(DataKey.receiveTime, params.get(DataKey.time));
        vitalData.putData(DataKey.flash, false);
        vitalData.putData(DataKey.rssi, device.getRssi());
        // Extras are taken from the session's device rather than this.device and stored as a JSON
        // string.
        String device_json = GSON.toJson(deviceMaster_checkme_o2.getDevice().getExtras());
        vitalData.putData(DataKey.deviceInfo, device_json);
        vitalData.addExtras(params);
        // These two keys are put after addExtras; chargingStatus repeats chargerStatus under a
        // second name for the callback.
        params.put(DataKey.recordTime, params.get(DataKey.time));
        params.put(CheckmeO2Constants.DataKeys.chargingStatus, params.get(CheckmeO2Constants.DataKeys.chargerStatus));
        // 回调数据
        onComplete(params);
    }

    /**
     * 解析 Vivalnk的 O2 和 O2Max, 包括 之前旧的 O2和 O2Max
     */
    private Map<String, Object> parseBrirotroDevice(byte[] data) {

        Map<String, Object> params = new LinkedHashMap<>();
        // depth is the running read offset: spo2 at 0, pr at 1–2, battery 3, charger 4, pi 5, lead
        // 6, bytes 7–9 skipped, waveform length 10–11, samples from 12.
        int depth = 0;
        // 0
        int spo2 = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth++;
        // 1 2
        int pr = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        // pr is read unsigned, so bytes 0x48 0x00 give 72; both 0 and 65535 become -1.
        if (pr == 0 || pr == 65535) {
            // pr 为无效数据
            pr = -1;
        }
        depth += 2;
        // 3
        int battery = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth++;
        // 4
        int chargerStatus = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth++;
        // 5
        int pi = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth++;
        // 6
        int leadOnCheckMe = -1;
        // Only names starting with "O2M" read the lead byte, and others keep -1; depth still
        // advances so later offsets match.
        if (device.getName().startsWith("O2M")) {
            leadOnCheckMe = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        }
        depth++;
        // 7 8 9
        byte[] A_id = Arrays.copyOfRange(data, depth, depth + 3);
        depth += 3;
        // 10 11
        short A_Len = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        depth += 2;

        int[] waveform = new int[]{};
        if (A_Len > 0) {
            waveform = new int[A_Len];
            byte[] waveData = Arrays.copyOfRange(data, depth, depth + A_Len);
            for (int i = 0; i < waveData.length; i++) {
                int dotdata = (waveData[i] & 0xFF);
                // Samples of 156 are replaced by the session's last stored sample, and only other
                // values update it, so 80,156,156 becomes 80,80,80. A reply that starts with 156
                // reuses the previous reply's last value.
                if (dotdata == 156) {//波形无效值用上一个波形值代替
                    waveform[i] = deviceMaster_checkme_o2.getLastSample();
                } else {
                    waveform[i] = dotdata;
                    deviceMaster_checkme_o2.recordSample(dotdata);
                }
            }
        }
        params.put(DataKey.time, System.currentTimeMillis());
        params.put(CheckmeO2Constants.DataKeys.spo2, spo2);
        params.put(CheckmeO2Constants.DataKeys.pr, pr);
        params.put(DataKey.battery, battery);
        params.put(CheckmeO2Constants.DataKeys.chargerStatus, chargerStatus);
        // The raw byte is in tenths, so 25 becomes 2.5f.
        params.put(CheckmeO2Constants.DataKeys.pi, pi / 10f);
        params.put(CheckmeO2Constants.DataKeys.waveform, waveform);
        params.put(CheckmeO2Constants.DataKeys.leadOnCheckMe, leadOnCheckMe);
        return params;
    }

    /**
     * 解析 厂家 O2 和  O2Max
     */
    private Map<String, Object> parseGeneralDevice(byte[] data) {
        Map<String, Object> params = new LinkedHashMap<>();
        int depth = 0;
        // 0
        int spo2 = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        // 1 2
        int pr = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        if (pr == 0 || pr == 65535) {
            // pr 为无效数据
            pr = -1;
        }
        depth += 2;
        // 3
        int battery = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        // 4
        int chargerStatus = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        // 5 6 7 8 9
        byte[] A_id = Arrays.copyOfRange(data, depth, depth + 5);
        depth += 5;
        // 10 11
        short A_Len = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        depth += 2;

        int[] waveform = new int[]{};
        if (A_Len > 0) {
            waveform = new int[A_Len];
            byte[] waveData = Arrays.copyOfRange(data, depth, depth + A_Len);
            for (int i = 0; i < waveData.length; i++) {
                int dotdata = (waveData[i] & 0xFF);
                if (dotdata == 156) {//波形无效值用上一个波形值代替
                    waveform[i] = deviceMaster_checkme_o2.getLastSample();
                } else {
                    waveform[i] = dotdata;
                    deviceMaster_checkme_o2.recordSample(dotdata);
                }
            }
        }
        params.put(DataKey.time, System.currentTimeMillis());
        params.put(CheckmeO2Constants.DataKeys.spo2, spo2);
        params.put(CheckmeO2Constants.DataKeys.pr, pr);
        params.put(DataKey.battery, battery);
        params.put(CheckmeO2Constants.DataKeys.chargerStatus, chargerStatus);
        params.put(CheckmeO2Constants.DataKeys.waveform, waveform);
        // Lead status is always -1 for this layout.
        params.put(CheckmeO2Constants.DataKeys.leadOnCheckMe, -1);
        return params;
    }

}
