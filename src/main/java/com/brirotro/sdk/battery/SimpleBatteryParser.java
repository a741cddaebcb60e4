/*
 * Decodes 10-byte battery frames into a BatteryInfo and forwards every decoded reading, with no
 * filtering or deduplication between readings. onData takes the status, level, voltage and
 * temperature bytes out of the frame and passes them to buildBatteryInfo, which computes status,
 * voltage and percent through BatteryInfo and BrirotroLibrary and stores the result.
 * notifyBatteryChange then stores it again, records its voltage and calls the listener.
 */
package com.brirotro.sdk.battery;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;

public class SimpleBatteryParser implements BatteryParser {
    public DataReceiveListener listener;
    public Device device;
    public DeviceMaster deviceMaster;

    /**
     * Voltage of the last reading passed to notifyBatteryChange; 0 means none since construction
     * or reset, and volatile makes writes visible across threads.
     */
    public volatile int voltage = 0;

    public SimpleBatteryParser(DeviceMaster dm, Device device, DataReceiveListener listener) {
        this.deviceMaster = dm;
        this.device = device;
        this.listener = listener;
    }

    /**
     * Builds and stores the reading but never calls notifyBatteryChange, so unlike onData the
     * listener is not told.
     */
    @Override
    public BatteryInfo parseBattery(byte chargeStatus, byte level, byte[] voltageTemp) {
        return buildBatteryInfo(chargeStatus, level, voltageTemp);
    }

    @Override
    public void onData(byte[] response) {
        // Null frames and frames of any other length are dropped silently. Byte 3 is the charge
        // status, byte 4 the level, and bytes 5 to 7 the voltage pair plus temperature.
        if (response != null && response.length == 10) {
            BatteryInfo batteryInfo = buildBatteryInfo(response[3], response[4], new byte[]{response[5], response[6], response[7]});
            if (batteryInfo != null) {
                notifyBatteryChange(device, listener, batteryInfo);
            }
        }
    }

    public final BatteryInfo buildBatteryInfo(byte chargeStatus, byte level, byte[] voltageTemp) {
        BatteryInfo batteryInfo = null;
        try {
            int voltage = BatteryInfo.parseVoltage(voltageTemp[0], voltageTemp[1]);
            BatteryInfo.ChargeStatus status = BatteryInfo.parseStatusWithDevice(device, chargeStatus,
                    voltage);
            BatteryInfo.parseLevel(status, voltage, level);

            batteryInfo = new BatteryInfo(device, chargeStatus, level, voltageTemp);
            if (voltageTemp.length == 3) {
                batteryInfo.setTemperature(BatteryInfo.parseTemperature(voltageTemp[2]));
            }
            batteryInfo.setStatus(status);
            batteryInfo.setVoltage(voltage);
            int productType = DeviceInfoUtils.getProductType(device);
            int percent = BrirotroLibrary.calculatePercentage(voltage,batteryInfo.getStatus(),productType);
            // Abnormal charging above 4100 forces a full reading; for example, a voltage of 4150
            // reports 100 whatever calculatePercentage returned.
            if (status == BatteryInfo.ChargeStatus.INCHARGING_ABNORMAL && voltage > 4100) {
                percent = 100;
            }
            batteryInfo.setPercent(percent);
        } catch (Exception e) {
            LogUtils.e(e);
        }
        deviceMaster.storeBatteryInfo(batteryInfo);
        return batteryInfo;
    }

    public final void notifyBatteryChange(Device device, DataReceiveListener listener, BatteryInfo batteryInfo) {
        Map<String, Object> data = new HashMap<>();
        data.put("data", batteryInfo);
        voltage = batteryInfo.getVoltage();
        deviceMaster.storeBatteryInfo(batteryInfo);
        VitalLog.printI("handleDataReceived -- onBatteryChange: name = " + device.getName() + ", data = " + data);
        if (listener != null) {
            listener.onBatteryChange(device, data);
        }
    }

    @Override
    public void reset() {
        voltage = 0;
    }

    @Override
    public void destroy() {

    }
}
