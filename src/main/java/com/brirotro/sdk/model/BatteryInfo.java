/*
 * Decodes a battery report from raw bytes into a charge status, a voltage, a level from 1 to 5 and
 * a percentage, and builds a readable summary. The constructor parses voltage first because both
 * the firmware-dependent status decoding and the level use it. It then sets level before composing
 * notifyStr, since the description helpers read the level field. The capability checks
 * isLowBattery, canOTA, canSampling and canBleTransmission all compare that level against fixed
 * bounds.
 */
package com.brirotro.sdk.model;

import androidx.annotation.Keep;

import com.brirotro.sdk.common.utils.VersionUtils;

import java.io.Serializable;
import java.util.Objects;

@Keep
public class BatteryInfo implements Serializable {

    private static final long serialVersionUID = 2856538838259227820L;

    public ChargeStatus status;

    public int level;

    public int voltage;

    public int percent;

    public String notifyStr;

    @Deprecated
    public Integer temperature;

    public enum ChargeStatus {
        INCHARGING_NOT_COMPLETE,
        INCHARGING_COMPLETE,
        NOT_INCHARGING,
        INCHARGING_ABNORMAL,
        INCHARGING_STOPPED,
        INCHARGING_NOT_STARTED,
        UNKNOWN;


        /**
         * Matches by declaration position, so 0 gives INCHARGING_NOT_COMPLETE and 6 gives UNKNOWN,
         * and a negative or larger number also gives UNKNOWN; reordering the constants changes the
         * mapping.
         */
        public static ChargeStatus fromNum(int s) {
            for (ChargeStatus status : values()) {
                if (status.ordinal() == s) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    public static int parseVoltage(byte v1, byte v2) {
        return parseVoltage(new byte[]{v1, v2});
    }

    /**
     * Reads the first two bytes as an unsigned big-endian value, so 0x0E, 0xD8 gives 3584 + 216 =
     * 3800; fewer than two bytes throws ArrayIndexOutOfBoundsException.
     */
    public static int parseVoltage(byte[] vol) {
        return ((vol[0] & 0xFF) << 8) | (vol[1] & 0xFF);
    }

    public static int parseVoltage(int v1) {
        return v1;
    }

    public static int parseTemperature(byte v1) {
        // Masks to 0..255, so the byte 0xC8 reads as 200, not -56.
        return v1 & 0xFF;
    }

    public BatteryInfo(Device device, byte statusByte, byte percentByte, byte[] v) {
        voltage = parseVoltage(v);
        status = parseStatusWithDevice(device, statusByte, voltage);
        level = parseLevel(status, voltage, percentByte);
        // Masked so 0xFF reads as 255 rather than -1.
        percent = percentByte & 0xFF;
        // get string tips
        this.notifyStr = getLevelString(level) + ", " + getChargeStatusString(status, voltage) + ", " + getLevelDescription(level);
    }

    private String getOTAString() {
        if (canOTA()) {
            return "Can OTA";
        } else {
            return "Can not OTA";
        }
    }

    /**
     * Level 1 is the highest band and 5 the lowest: 3100, 3400, 3600 and 3790 are the lower bounds
     * of levels 4 to 1, so 3800 gives 1 and 3500 gives 3; the result depends only on v.
     */
    public static int parseLevel(ChargeStatus chargeStatus, int v, byte percentByte) {
        if (v < 3100) {
            return 5;
        } else if (3100 <= v && v < 3400) {
            return 4;
        } else if (3400 <= v && v < 3600) {
            return 3;
        } else if (3600 <= v && v < 3790) {
            return 2;
        } else {
            return 1;
        }
    }

    private static ChargeStatus parseStatus(byte status) {
        switch (status & 0xff) {
            case 0x00:
                return ChargeStatus.INCHARGING_NOT_COMPLETE;
            case 0x01:
                return ChargeStatus.INCHARGING_COMPLETE;
            case 0x02:
                return ChargeStatus.NOT_INCHARGING;
            case 0x03:
                return ChargeStatus.INCHARGING_ABNORMAL;
            default:
                return ChargeStatus.UNKNOWN;
        }
    }

    /**
     * Same codes as parseStatus, except that 0x01 is split by voltage: below 3500 is not started,
     * below 4100 is stopped, otherwise complete, so 3900 gives INCHARGING_STOPPED.
     */
    private static ChargeStatus parseStatusAfter_v2_2_2(byte status, int v) {
        switch (status & 0xff) {
            case 0x00:
                return ChargeStatus.INCHARGING_NOT_COMPLETE;
            case 0x01:
                if (v < 3500) {
                    return ChargeStatus.INCHARGING_NOT_STARTED;
                } else if (v < 4100) {
                    return ChargeStatus.INCHARGING_STOPPED;
                } else {
                    return ChargeStatus.INCHARGING_COMPLETE;
                }
            case 0x02:
                return ChargeStatus.NOT_INCHARGING;
            case 0x03:
                return ChargeStatus.INCHARGING_ABNORMAL;
            default:
                return ChargeStatus.UNKNOWN;
        }
    }

    public static ChargeStatus parseStatusWithDevice(Device device, byte status, int v) {
        String version = DeviceInfoUtils.getFwVersion(device);
        // Firmware that compareVersion ranks below 2.2.2 uses the plain mapping and never yields
        // the stopped or not-started states.
        if (VersionUtils.compareVersion(version, "2.2.2") < 0) {
            return parseStatus(status);
        } else {
            return parseStatusAfter_v2_2_2(status, v);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BatteryInfo that = (BatteryInfo) o;
        return level == that.level &&
                voltage == that.voltage &&
                percent == that.percent &&
                status == that.status &&
                Objects.equals(notifyStr, that.notifyStr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, level, voltage, percent, notifyStr);
    }

    @Deprecated
    public boolean needWarming() {
        return isLowBattery();
    }

    public boolean isLowBattery() {
        // A higher level means a lower voltage, so low battery covers levels 3 to 5, that is,
        // voltage below 3600.
        return level >= 3;
    }

    public boolean canOTA() {
        // OTA is allowed only at level 1, with voltage at or above 3790.
        return level <= 1;
    }

    public boolean canSampling() {
        // Levels 1 to 3, so sampling stops below 3400.
        return level <= 3;
    }

    public boolean canBleTransmission() {
        // Only level 5, below 3100, blocks BLE transmission.
        return level <= 4;
    }

    public String getChargeStatusString(ChargeStatus status, int v) {
        switch (status) {
            case INCHARGING_NOT_COMPLETE:
                return "Charger is connected, in charging";
            case INCHARGING_STOPPED:
                return "Charger is connected, charging is stopped, please try again";
            case INCHARGING_NOT_STARTED:
                return "Charger is connected, charging is not started, please try again";
            case INCHARGING_COMPLETE:
                return "Charger is connected, charging is complete";
            case NOT_INCHARGING:
                return "Charger is not connected";
            case INCHARGING_ABNORMAL:
                return "Charger is connected but charging is abnormal, please try again";
            case UNKNOWN:
                return "unknown charger status";
        }
        return "";
    }

    /**
     * The OTA part comes from the level field, not the argument, so it describes this object's own
     * level.
     */
    public String getLevelDescription(int level) {
        switch (level) {
            case 1:
                return getOTAString() + ", can ADC/ACC sampling, can BLE transmission";
            case 2:
                return getOTAString() + ", can ADC/ACC sampling, can BLE transmission, no low battery warning";
            case 3:
                return getOTAString() + ", can ADC/ACC sampling, can BLE transmission, low battery warning";
            case 4:
                return getOTAString() + ", can not ADC/ACC sampling, can BLE transmission, low battery warning";
            case 5:
                return "Cannot do anything, low battery warning";
        }
        return "";
    }

    /**
     * V0 to V3 line up with the parseLevel thresholds 3100, 3400, 3600 and 3790, lowest first.
     */
    public String getLevelString(int level) {
        switch (level) {
            case 5:
                return "V<V0";
            case 4:
                return "V0\u2264V<V1";
            case 3:
                return "V1\u2264V<V2";
            case 2:
                return "V2\u2264V<V3";
            case 1:
                return "V3\u2264V";
        }
        return "";
    }

    @Override
    public String toString() {
        return "BatteryInfo{" +
                "status=" + status +
                ", level=" + level + "(" + getLevelString(level) + ")" +
                ", " + getLevelDescription(level) +
                ", percent=" + percent +
                ", voltage=" + voltage +
                '}';
    }

    /**
     * Same as toString without the capability description.
     */
    public String toShortString() {
        return "BatteryInfo{" +
                "status=" + status +
                ", level=" + level + "(" + getLevelString(level) + ")" +
                ", percent=" + percent +
                ", voltage=" + voltage +
                '}';
    }

    public ChargeStatus getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getPercent() {
        return percent;
    }

    public String getNotifyStr() {
        return notifyStr;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public void setStatus(ChargeStatus status) {
        this.status = status;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setNotifyStr(String notifyStr) {
        this.notifyStr = notifyStr;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }
}
