/*
 * Turns 10-byte battery frames into smoothed BatteryInfo updates for the listener.
 * parseBatteryData decodes the voltage and drops readings whose percentage jumps too far from the
 * last accepted value. It builds a BatteryInfo with a corrected charge status, averages the
 * voltage over the last 20 frames, clamps and debounces it, and notifies only when the result
 * differs from the last one sent. The history, last voltage, charge status and last info are
 * static, so every instance shares them.
 */
package com.brirotro.sdk.battery2;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.dataparser.battery.Battery;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BatteryDataHandler {


    public interface BatteryStatusCallback {
        void onChargeStatus(BatteryInfo.ChargeStatus status, BatteryInfo batteryInfo);
    }

    public DeviceMaster deviceMaster;
    public Device device;
    public DataReceiveListener listener;

    /**
     * Moving-average window of raw voltages, held at 20 entries.
     */
    public static ArrayList<Double> voltageHistory = new ArrayList<>();
    public static volatile int lastVoltage = 0;
    public static volatile BatteryInfo.ChargeStatus chargeStatus;
    public static volatile BatteryInfo lastBatteryInfo;// 用于判断是否要回调。
    /**
     * Raw frame text last logged, used to skip logging repeated identical frames.
     */
    public static String lastRawData = "";


    public BatteryDataHandler(DeviceMaster mDeviceMaster, Device mDevice, DataReceiveListener mListener) {
        this.deviceMaster = mDeviceMaster;
        this.device = mDevice;
        this.listener = mListener;
    }


    public void parseBatteryData(byte[] buffer) {
        if (buffer == null || buffer.length != 10) {
            return;
        }
        String rawData = ByteUtils.getRawData(buffer);
        if (!rawData.equals(lastRawData)) {
            LogUtils.w("battery data\u258c: " + ByteUtils.getRawData(buffer));
            lastRawData = rawData;
        }
        // Voltage is big-endian in bytes 5 and 6: 0x0F, 0xA0 gives 4000.
        int rawVoltage = (buffer[5] & 0xFF) << 8 | buffer[6] & 0xFF;

        // verify the voltage data.
        if (!isVoltageValid(rawVoltage)) {
            LogUtils.e("invalid voltage : " + rawVoltage);
            return;
        }

        BatteryInfo batteryInfo = buildBatteryInfo(buffer[3], buffer[4], new byte[]{buffer[5], buffer[6]});
        if (batteryInfo == null) {
            return;
        }
        // The first accepted frame fills all 20 slots so the average starts at that reading: 4000
        // followed by 3980 averages to 3999 rather than 3990.
        if (voltageHistory.size() == 0) {
            for (int i = 0; i < 20; i++) {
                voltageHistory.add((double) rawVoltage);
            }
        } else {
            voltageHistory.add((double) rawVoltage);
        }
        while (voltageHistory.size() > 20) {
            voltageHistory.remove(0);
        }
        double filteredVoltage = averageVoltage(voltageHistory);
        // apply battery info
        applyVoltage(batteryInfo, (int) filteredVoltage);

        notifyBatteryChange(listener, batteryInfo);
    }

    /**
     * lastVoltage and chargeStatus are updated on every frame, but storing and the listener
     * callback happen only when the info differs from the last one by equals.
     */
    public final void notifyBatteryChange(DataReceiveListener listener, BatteryInfo batteryInfo) {
        Map result = new HashMap<>();
        result.put("data", batteryInfo);
        lastVoltage = batteryInfo.getVoltage();
        chargeStatus = batteryInfo.getStatus();
        // check if notify
        if (lastBatteryInfo == null || !lastBatteryInfo.equals(batteryInfo)) {// notify.
            VitalLog.printI("handleDataReceived -- onBatteryChange: name = " + device.getName() + ", data = " + result);
            lastBatteryInfo = batteryInfo;
            deviceMaster.storeBatteryInfo(lastBatteryInfo);
            if (listener != null) {
                listener.onBatteryChange(device, result);
            }
        }
    }


    /**
     * Accepts any reading when lastVoltage is 0, as after reset. Otherwise it rejects a frame
     * whose percentage differs by 15 points or more from the last stored voltage, for example 80
     * to 64.
     */
    public final boolean isVoltageValid(int rawVoltage) {
        if (lastVoltage == 0) return true;
        int lastPercent = (int) (Battery.getPercent(lastVoltage / 1000d) * 100);
        int currentPercent = (int) (Battery.getPercent(rawVoltage / 1000d) * 100);
        if (Math.abs(lastPercent - currentPercent) < 15) {
            return true;
        } else {
            return false;
        }
    }


    public BatteryInfo createBatteryInfo(byte status, byte percent, byte[] voltage) {
        return buildBatteryInfo(status, percent, voltage);
    }


    /**
     * The local chargeStatus shadows the static field; this.chargeStatus reads the shared value
     * left by the previous frame. A reported full charge below the maximum voltage is downgraded
     * to still charging. After a full state, a charging report at or above the maximum keeps the
     * full state. A not-charging report is left as is.
     */
    public final void resolveChargeStatus(BatteryInfo data) {
        // 根据电量和充电状态获取具体的充电状态。
        BatteryInfo.ChargeStatus chargeStatus = data.getStatus();
        BatteryInfo.ChargeStatus newChargeStatus = data.getStatus();

        chargeStatus = data.getStatus();
        if (chargeStatus != BatteryInfo.ChargeStatus.NOT_INCHARGING) {
            if (data.getStatus() == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE && data.getVoltage() < Battery.VOLTAGE_MAX * 1000) {
                // 如果充满电了但是电压没到最大电压，这里状态做一下矫正，认为还在充电
                newChargeStatus = BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE;
            } else if (this.chargeStatus == BatteryInfo.ChargeStatus.INCHARGING_COMPLETE && data.getVoltage() >= Battery.VOLTAGE_MAX * 1000) {
                // 防抖处理，连续充满电，不修改充满电的状态。
                newChargeStatus = this.chargeStatus;
            } else {
                newChargeStatus = data.getStatus();
            }
        }

        data.setStatus(newChargeStatus);
    }


    /**
     * Clamps to the Battery voltage range scaled by 1000, then debounces against lastVoltage:
     * while not charging the value may only fall, and while charging it may only rise. Example,
     * not charging with a last value of 3900: 3920 stays 3900 and 3880 is taken. The percentage is
     * derived from the final voltage.
     */
    public final void applyVoltage(BatteryInfo data, int voltage) {
        int oldVoltage = lastVoltage;
        double minVoltage = Battery.VOLTAGE_MIN * 1000;
        double maxVoltage = Battery.VOLTAGE_MAX * 1000;
        if ((double) voltage < minVoltage || (double) voltage > maxVoltage) {
            LogUtils.w("out of battery voltage range: raw = " + voltage);
            voltage = (int) Math.max(minVoltage, Math.min((double) voltage, maxVoltage));
        }
        int newVoltage = voltage;// 防抖。只取中间的最小值或者最大值。
        if (lastVoltage != 0) {
            if (data.getStatus() == BatteryInfo.ChargeStatus.NOT_INCHARGING) { // 未充电时，取较小值
                if (newVoltage >= lastVoltage) {
                    newVoltage = oldVoltage;
                }
            } else { // 充电时，取较大值
                if (newVoltage <= lastVoltage) {
                    newVoltage = oldVoltage;
                }
            }
        }

        int percent = (int) (Battery.getPercent(newVoltage / 1000.0) * 100);
        data.setPercent(percent);
        data.setVoltage(newVoltage);
    }

    /**
     * On a constructor or status error the exception is logged and null is passed to
     * storeBatteryInfo and returned, which makes parseBatteryData stop. The shared chargeStatus is
     * updated here, before voltage filtering.
     */
    public BatteryInfo buildBatteryInfo(byte status, byte percent, byte[] voltage) {
        BatteryInfo data = null;
        try {
            data = new BatteryInfo(device, status, percent, voltage);
            resolveChargeStatus(data);
            chargeStatus = data.getStatus();
        } catch (Exception e) {
            LogUtils.e(e);
        }
        deviceMaster.storeBatteryInfo(data);
        return data;
    }


    /**
     * An empty list gives NaN; parseBatteryData adds a reading before averaging.
     */
    public final double averageVoltage(ArrayList<Double> voltages) {
        double value = 0;
        for (double d : voltages) {
            value = value + d;
        }
        return value / voltages.size();
    }


    /**
     * Leaves lastBatteryInfo and lastRawData untouched, so an unchanged first reading after reset
     * is not sent again.
     */
    public void reset() {
        lastVoltage = 0;
        chargeStatus = BatteryInfo.ChargeStatus.NOT_INCHARGING;
        voltageHistory.clear();
    }
}
