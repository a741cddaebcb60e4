/*
 * Requests one real-time reading, decodes it into a map for the callback and posts a VitalData
 * record built from it for saving. The request is a frame for command 23 with no payload.
 * onRealParser walks the payload with a running index, and BaseCommand.isDeviceValid on the device
 * extras decides how the bytes after the charger field are read. Time stamps come from the local
 * clock at parse time.
 */
package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.command.checkmeo2.PackageData;
import com.brirotro.sdk.command.checkmeo2.base.BaseCommand;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.utils.CRC8;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetRealTimeData extends BaseCommand {

    public GetRealTimeData(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        PackageData packageData = new PackageData();
        // Frame: -86, 23, -24 (~23), a zero package number, a zero length, then the CRC8.
        packageData.addBytes((byte) -86);
        packageData.addBytes((byte) 23);
        packageData.addBytes((byte) -24);
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes(BaseCommand.getLittleEndian(0));
        packageData.addBytes((byte) CRC8.crc8(packageData.getData()));
        return packageData.getData();
    }

    @Override
    public int getType() {
        return CommandType.getRealTimeData;
    }

    @Override
    public void onRealParser(PackageData response) {
        byte[] buf = response.buf;
        int index = 0;
        // Byte 0 is SpO2; it is stored masked, so 0xFF reports 255 rather than -1.
        byte spo2 = ByteBuffer.wrap(Arrays.copyOfRange(buf, 0, 1)).get();
        index += 1;
        // Bytes 1-2 hold the pulse rate, unsigned little-endian: {0x48, 0x00} gives 72, while 0
        // and 0xFFFF become -1.
        int pr = ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        if (pr == 0 || pr == 0XFFFF) {
            pr = -1;
        }
        index += 2;
        // Bytes 3-6 hold steps as a signed little-endian int. Byte 7 is battery and byte 8 is
        // charger state, which leaves index at 9.
        int stepsCount = ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        index += 4;
        byte battLevel = ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 1)).get();
        index += 1;
        byte charger = ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 1)).get();
        index += 1;

        Map<String, Object> data = new LinkedHashMap<>();

        int piOrReserved = 0;
        // In this layout byte 9 is skipped and byte 10 is PI in tenths (25 gives 2.5f). Byte 11 is
        // lead-on, read only for O2M names; other names get -1.
        if (BaseCommand.isDeviceValid(device.getExtras())) {
            index += 1;
            piOrReserved = (ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 1)).order(ByteOrder.LITTLE_ENDIAN).get()) & 0xff;
            data.put(CheckmeO2Constants.DataKeys.pi, piOrReserved / 10f);
            index += 1;
            int leadOnCheckMe = -1;
            if (device.getName().startsWith("O2M")) {
                leadOnCheckMe = (ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 1)).order(ByteOrder.LITTLE_ENDIAN).get()) & 0xff;
            }
            data.put(CheckmeO2Constants.DataKeys.leadOnCheckMe, leadOnCheckMe);
        } else {
            piOrReserved = ByteBuffer.wrap(Arrays.copyOfRange(buf, index, index + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        // One value taken at parse time fills time here and later receiveTime and recordTime.
        long time = System.currentTimeMillis();
        data.put(DataType.DataKey.time, time);
        data.put(CheckmeO2Constants.DataKeys.spo2, spo2 & 0xff);
        data.put(CheckmeO2Constants.DataKeys.pr, pr);
        data.put(CheckmeO2Constants.DataKeys.steps, stepsCount);
        data.put(DataType.DataKey.flash, false);
        data.put(DataType.DataKey.battery, battLevel & 0xff);
        data.put(CheckmeO2Constants.DataKeys.chargerStatus, charger & 0xff);
        data.put(DataType.DataKey.rssi, device.getRssi());
        // The record carries the device's identity, the Checkme_O2 model and flash false, plus the
        // map's entries as extras.
        VitalData vitalData = new VitalData();
        vitalData.deviceID = device.getId();
        vitalData.deviceId = device.getId();
        vitalData.deviceModel = DeviceModel.Checkme_O2;
        vitalData.putData(CheckmeO2Constants.DataKeys.deviceType, DeviceModel.Checkme_O2.name());
        vitalData.deviceName = device.getName();
        vitalData.deviceSN = device.getSn();
        VitalData[] vitalDatas = new VitalData[]{vitalData};
        vitalData.setTime((Long) data.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.time, data.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.receiveTime, data.get(DataType.DataKey.time));
        vitalData.putData(DataType.DataKey.flash, false);
        // addExtras receives the map before recordTime and chargingStatus are put into it.
        vitalData.addExtras(data);
        DatabaseManager.postDataSaveEvent(vitalDatas);
        data.put(DataType.DataKey.recordTime, data.get(DataType.DataKey.time));
        // chargingStatus repeats chargerStatus under a second key.
        data.put(CheckmeO2Constants.DataKeys.chargingStatus, data.get(CheckmeO2Constants.DataKeys.chargerStatus));
        onComplete(data);
    }
}
