/*
 * Turns 10-byte battery frames into smoothed readings and reports only readings that change.
 * onData first rejects a frame whose percentage is 15 or more away from that of the last reported
 * voltage. It then builds the raw reading with buildBatteryInfo and averages its voltage over the
 * last 20 accepted readings. smoothVoltage clamps that average to the Battery range and keeps it
 * from moving against the charge direction. notifyBatteryChange saves the result in lastVoltage
 * and chargeStatus, which the next frame's checks read, and calls the listener only when the
 * reading differs from lastInfo; reset returns all of this state to the first-reading case.
 */
package com.brirotro.sdk.battery;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.log.VitalLog;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.dataparser.battery.Battery;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.BatteryInfo.ChargeStatus;
import com.brirotro.sdk.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmoothBatteryParser implements BatteryParser {

    public DataReceiveListener listener;
    public Device device;
    public DeviceMaster deviceMaster;

    /**
     * Last reading sent to the listener; new readings are compared with it through equals, so
     * identical readings are not sent twice.
     */
    public volatile BatteryInfo lastInfo;
    /**
     * Smoothed voltage of the last accepted reading. A value of 0 marks the first-reading state,
     * in which both the jump check and the direction clamp are skipped.
     */
    public volatile int lastVoltage = 0;
    /**
     * Last resolved status, written by both buildBatteryInfo and notifyBatteryChange and read by
     * resolveChargeStatus; it is null until the first reading or reset.
     */
    public volatile ChargeStatus chargeStatus;
    /**
     * Rolling window of accepted raw voltages, kept at exactly 20 entries once the first reading
     * has arrived.
     */
    public ArrayList<Double> voltageHistory;

    public SmoothBatteryParser(DeviceMaster dm, Device device, DataReceiveListener listener) {
        this.voltageHistory = new ArrayList<>();
        this.device = device;
        this.listener = listener;
        this.deviceMaster = dm;
    }

    @Override
    public BatteryInfo parseBattery(byte chargeStatus, byte level, byte[] voltageTemp) {
        return buildBatteryInfo(chargeStatus, level, voltageTemp);
    }

    @Override
    public void onData(byte[] response) {
        if (response != null && response.length == 10) {
            int voltage = BatteryInfo.parseVoltage(response[5], response[6]);
            ChargeStatus status = BatteryInfo.parseStatusWithDevice(
                    device, response[3], voltage);
            BatteryInfo.parseLevel(status, voltage, response[4]);
            BrirotroLibrary.calculatePercentage(voltage,status);
            // A rejected frame returns before anything is built, stored or notified, and
            // lastVoltage is left unchanged, so the next frame is judged against the same
            // baseline. For example, a last percentage of 60 and a new one of 80 differ by 20, so
            // the frame is rejected.
            if (!isPercentStable(voltage, status)) {
                LogUtils.e("invalid voltage : " + voltage + ", preVoltage = " + lastVoltage);
                return;
            }

            BatteryInfo batteryInfo = buildBatteryInfo(response[3], response[4],
                    new byte[]{response[5], response[6], response[7]});

            if (batteryInfo != null) {
                // The first accepted reading fills the window with 20 copies of itself, so each
                // later reading moves the average by only a twentieth of its difference; for
                // example, nineteen 3800s plus one 4000 average to 3810.
                if (voltageHistory.size() == 0) {
                    for (int i = 0; i < 20; i++) {
                        voltageHistory.add((double) voltage);
                    }
                } else {
                    voltageHistory.add((double) voltage);
                }
                while (voltageHistory.size() > 20) {
                    voltageHistory.remove(0);
                }
                double smoothedVoltage = averageVoltage(voltageHistory);
                // The cast truncates toward zero, so an average of 3810.9 becomes 3810.
                int smoothedIntValue = (int) smoothedVoltage;
                smoothedIntValue = smoothVoltage(batteryInfo, smoothedIntValue);

                // The percent is recomputed from the smoothed voltage, replacing the raw-voltage
                // percent that buildBatteryInfo set.
                batteryInfo.setVoltage(smoothedIntValue);
                batteryInfo.setPercent(BrirotroLibrary.calculatePercentage(smoothedIntValue,batteryInfo.getStatus()));
                notifyBatteryChange(device, listener, batteryInfo);
            }
        }
    }

    public final void notifyBatteryChange(Device device, DataReceiveListener listener, BatteryInfo batteryInfo) {
        Map<String, Object> data = new HashMap<>();
        data.put("data", batteryInfo);
        lastVoltage = batteryInfo.getVoltage();
        chargeStatus = batteryInfo.getStatus();
        // lastVoltage and chargeStatus are updated on every call, but the store and the listener
        // call happen only for a reading that differs from lastInfo.
        if (lastInfo == null || !lastInfo.equals(batteryInfo)) {
            VitalLog.printI("handleDataReceived -- onBatteryChange: name = " + device.getName() + ", data = " + data);
            lastInfo = batteryInfo;
            deviceMaster.storeBatteryInfo(batteryInfo);
            if (listener != null) {
                listener.onBatteryChange(device, data);
            }
        }
    }

    public final int smoothVoltage(BatteryInfo batteryInfo, int finalVoltage) {
        int res = finalVoltage;

        // Battery's limits are multiplied by 1000 to match the units of the parsed voltage.
        double voltageMin = Battery.VOLTAGE_MIN * 1000;
        double voltageMax = Battery.VOLTAGE_MAX * 1000;

        if (res < voltageMin || res > voltageMax) {
            res = (int) Math.max(voltageMin,
                    Math.min((double) res, voltageMax));
        }

        // When not charging, the voltage may only fall or hold; in every other status it may only
        // rise or hold. For example, not charging with lastVoltage 3790 and res 3810 gives 3790.
        if (lastVoltage != 0) {
            if (batteryInfo.getStatus() == ChargeStatus.NOT_INCHARGING) {
                if (res >= lastVoltage) {
                    res = lastVoltage;
                }
            } else {
                if (res <= lastVoltage) {
                    res = lastVoltage;
                }
            }
        }
        return res;
    }

    public BatteryInfo buildBatteryInfo(byte chargeStatus, byte level, byte[] voltageTemp) {
        BatteryInfo batteryInfo = null;
        try {
            ChargeStatus status = parseChargeStatus(chargeStatus);
            int voltage = BatteryInfo.parseVoltage(voltageTemp[0], voltageTemp[1]);
            BatteryInfo.parseLevel(status, voltage, level);
            batteryInfo = new BatteryInfo(device, chargeStatus, level, voltageTemp);
            if (voltageTemp.length == 3) {
                batteryInfo.setTemperature(BatteryInfo.parseTemperature(voltageTemp[2]));
            }
            batteryInfo.setStatus(resolveChargeStatus(status, voltage));
            batteryInfo.setVoltage(voltage);
            batteryInfo.setPercent(BrirotroLibrary.calculatePercentage(voltage,batteryInfo.getStatus()));
            this.chargeStatus = batteryInfo.getStatus();
        } catch (Exception e) {
            LogUtils.e(e);
        }
        deviceMaster.storeBatteryInfo(batteryInfo);
        return batteryInfo;
    }

    public final BatteryInfo.ChargeStatus parseChargeStatus(byte value) {
        // Masking makes the byte unsigned, so 0xFF becomes 255 and falls to UNKNOWN.
        return switch (value & 0xff) {
            case 0 -> ChargeStatus.INCHARGING_NOT_COMPLETE;
            case 1 -> ChargeStatus.INCHARGING_COMPLETE;
            case 2 -> ChargeStatus.NOT_INCHARGING;
            case 3 -> ChargeStatus.INCHARGING_ABNORMAL;
            default -> ChargeStatus.UNKNOWN;
        };
    }

    public final double averageVoltage(ArrayList<Double> list) {
        double sum = 0d;
        for (Double aDouble : list) {
            sum += aDouble;
        }
        // Callers pass a non-empty window; an empty list would divide 0 by 0 and give NaN.
        return sum / list.size();
    }

    /**
     * Applies the same 15-point jump test as isPercentStable, but through Battery.getPercent on
     * the voltage divided by 1000, with the result multiplied by 100 and truncated.
     */
    public final boolean isVoltageStable(int voltage) {
        if (lastVoltage == 0) {
            return true;
        }
        int preLevel = (int) (100.0 * Battery.getPercent(((double) lastVoltage)
                / 1000.0));
        int curLevel = (int) (100.0 * Battery
                .getPercent(((double) voltage) / 1000.0));
        if (Math.abs(preLevel - curLevel) < 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both percentages use the new frame's status, so only the voltage change counts; a difference
     * of exactly 15 is already rejected.
     */
    public final boolean isPercentStable(int voltage, ChargeStatus status) {
        if (lastVoltage == 0) {
            return true;
        }
        int preLevel = BrirotroLibrary.calculatePercentage(lastVoltage,status);
        int curLevel = BrirotroLibrary.calculatePercentage(voltage,status);
        if (Math.abs(preLevel - curLevel) < 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A raw not-charging status always wins. Otherwise a previous full state survives any raw
     * status as long as the voltage stays at or above Battery.VOLTAGE_MAX times 1000.
     */
    public final ChargeStatus resolveChargeStatus(ChargeStatus rawStatus, int voltage) {
        //未充电
        if (rawStatus == ChargeStatus.NOT_INCHARGING) {
            return ChargeStatus.NOT_INCHARGING;
        }
        //上次已充满且电压达到最大值时保持充满状态
        if (chargeStatus == ChargeStatus.INCHARGING_COMPLETE) {
            if (voltage >= (Battery.VOLTAGE_MAX * 1000)) {
                return ChargeStatus.INCHARGING_COMPLETE;
            }
        }
        return rawStatus;
    }

    @Override
    public void reset() {
        // Setting NOT_INCHARGING rather than null keeps resolveChargeStatus from holding a full
        // state across a reset.
        lastVoltage = 0;
        chargeStatus = ChargeStatus.NOT_INCHARGING;
        lastInfo = null;
        voltageHistory.clear();
    }

    @Override
    public void destroy() {

    }
}
