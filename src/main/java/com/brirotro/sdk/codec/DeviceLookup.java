/*
 * Static helpers for Bluetooth device handling: detecting the phone brand once, turning MAC
 * addresses into names and identifiers, mapping scan-mode names to numeric codes, and building
 * short log strings for timestamps, GATT objects, UUIDs and filter rules. mapToString builds on
 * getCommandTypeCode and joinRules, and matchesRule tests one broadcast name against one filter
 * rule. The only state is the cached brand and the shared date formatter.
 */
package com.brirotro.sdk.codec;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.text.TextUtils;

import com.brirotro.sdk.bluetooth3.DeviceFilterInfo;
import com.brirotro.sdk.bluetooth3.MatchWay;
import com.brirotro.sdk.bluetooth3.PhoneBrand;
import com.brirotro.sdk.bluetooth3.ScanMode2;
import com.brirotro.sdk.gatt2.GattOperationType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressLint({"DefaultLocale", "SimpleDateFormat", "NewApi"})
public class DeviceLookup {

    // Computed once during class initialization, so every reader gets the same value without
    // repeating the lookup.
    public static final PhoneBrand brand = detectBrand();

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    // Compares Build.BRAND case-insensitively with each PhoneBrand constant's toString, so "abc"
    // matches a constant printing "ABC". No match, or any exception, gives UNKNOWN.
    public static PhoneBrand detectBrand() {
        try {
            String brand = Build.BRAND;
            for (PhoneBrand pb : PhoneBrand.values()) {
                if (pb.toString().equalsIgnoreCase(brand)) {
                    return pb;
                }
            }
            return PhoneBrand.UNKNOWN;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return PhoneBrand.UNKNOWN;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String lookupName(String mac) {
        // The form connection listeners get a device in: upper case without colons.
        return mac == null ? null : mac.toUpperCase().replace(":", "");
    }

    // Joins the type in hex and the colon-free MAC with a dash, then upper-cases the whole string.
    // Type 26 with "aa:bb:cc:dd:ee:ff" gives "1A-AABBCCDDEEFF", and a null MAC gives "1A-".
    public static String buildIdentifier(int type, String mac) {
        String prefix = Integer.toHexString(type);
        if (mac != null) {
            mac = mac.replace(":", "");
        } else {
            mac = "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append("-");
        sb.append(mac);
        return sb.toString().toUpperCase();
    }

    // Matches case-insensitively against each mode constant's toString. DeviceSync gives 0x01 and
    // BluetoothSearch gives 0x02. A null, empty or other name gives 0.
    public static int getCommandTypeCode(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        if (ScanMode2.DeviceSync.toString().equalsIgnoreCase(name)) {
            return 0x01;
        }
        if (ScanMode2.BluetoothSearch.toString().equalsIgnoreCase(name)) {
            return 0x02;
        }
        return 0;
    }


    // Zero or negative timestamps print as "NULL". Other timestamps go through the shared
    // yyyy/MM/dd HH:mm:ss formatter.
    public static String formatTimestamp(long timestamp) {
        if (timestamp <= 0) {
            return "NULL";
        }
        String str;
        try {
            Date date = new Date(timestamp);
            str = dateTimeFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            str = "exception";
        }
        return str;
    }

    // Counts down the remaining size so no comma follows the last rule; three rules give "a,b,c".
    // A null or empty list returns null.
    public static String joinRules(List<DeviceFilterInfo> rules) {
        if (rules == null || rules.size() == 0) {
            return null;
        }
        StringBuffer lvConditionRul = new StringBuffer();
        int size = rules.size();
        for (DeviceFilterInfo rule : rules) {
            size = size - 1;
            lvConditionRul.append(rule.toFilterString());
            if (size > 0) {
                lvConditionRul.append(",");
            }
        }
        return lvConditionRul.toString();
    }


    // Keeps the identity-hash suffix of the default toString but replaces the full class name with
    // "gatt", for shorter log lines.
    public static String gattToString(BluetoothGatt gatt) {
        if (gatt == null) {
            return "null";
        }
        // android.bluetooth.BluetoothGatt@ea5d92f
        try {
            String str = gatt.toString();
            str = str.replace("android.bluetooth.BluetoothGatt", "gatt");
            return str;
        } catch (Exception ex) {
            return "null";
        }
    }

    public static String characteristicToString(GattOperationType type) {
        if (type == null) {
            return "null";
        }
        if (GattOperationType.EnableCharacteristic == type) {
            return "Enable";
        }
        if (GattOperationType.DisableCharacteristic == type) {
            return "Disable";
        }
        if (GattOperationType.ReadCharacteristic == type) {
            return "Reading";
        }
        return type.toString();
    }

    public static String toUpperCaseOrNull(String value) {
        if (value == null || value.length() <= 0) {
            return null;
        }
        return value.toUpperCase();
    }

    // Characters 4 to 7 of a standard UUID string hold the 16-bit short form.
    // "0000180d-0000-1000-8000-00805f9b34fb" gives "180D".
    public static String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "null";
        }
        String longUUID = uuid.toString();
        if (!TextUtils.isEmpty(longUUID) && longUUID.length() > 8) {
            longUUID = longUUID.substring(4, 8);
        }
        return longUUID.toUpperCase();
    }

    public static List<String> uuidsToStrings(List<UUID> uuids) {
        if (uuids == null || uuids.size() <= 0) {
            return null;
        }
        List<String> stringList = new ArrayList<>();
        for (UUID id : uuids) {
            stringList.add(shortUuid(id).toUpperCase());
        }
        return stringList;
    }

    // Each key prints as its command code, a colon and its comma-joined rules, with "; " between
    // entries, all inside braces. A key with code 1 and rules a and b gives "{1:a,b}". An empty
    // rule list prints "null", and any exception returns "Exception".
    public static String mapToString(Map<String, List<DeviceFilterInfo>> filterInfoMap) {
        if (filterInfoMap == null || filterInfoMap.size() == 0) {
            return null;
        }
        try {
            StringBuffer conditionRuleBuffer = new StringBuffer();
            conditionRuleBuffer.append("{");
            Set<String> keySet = filterInfoMap.keySet();
            int left = keySet.size();
            for (String key : keySet) {
                left = left - 1;
                conditionRuleBuffer.append(getCommandTypeCode(key) + ":");
                conditionRuleBuffer.append(joinRules(filterInfoMap.get(key)));
                if (left > 0) conditionRuleBuffer.append("; ");
            }
            conditionRuleBuffer.append("}");
            return conditionRuleBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Exception";
    }

    // Needs a non-empty name and a rule with a non-empty broadcast name. The match way then
    // selects a prefix, suffix or exact test, either case-sensitive or comparing lower-cased
    // forms. Any other match way returns false.
    public static boolean matchesRule(String deviceName, DeviceFilterInfo conditionRule) {
        if (TextUtils.isEmpty(deviceName) || conditionRule == null || TextUtils.isEmpty(conditionRule.getBroadcastName())) {
            return false;
        }
        if (conditionRule.getMatchWay() == MatchWay.PREFIX) {
            return deviceName.startsWith(conditionRule.getBroadcastName());
        }
        if (conditionRule.getMatchWay() == MatchWay.SUFFIX) {
            return deviceName.endsWith(conditionRule.getBroadcastName());
        }
        if (conditionRule.getMatchWay() == MatchWay.EQUALS) {
            return deviceName.equals(conditionRule.getBroadcastName());
        }
        if (conditionRule.getMatchWay() == MatchWay.EQUALS_IGNORE_CASE) {
            return deviceName.equalsIgnoreCase(conditionRule.getBroadcastName());
        }
        if (conditionRule.getMatchWay() == MatchWay.PREFIX_IGNORE_CASE) {
            return deviceName.toLowerCase().startsWith(conditionRule.getBroadcastName().toLowerCase());
        }
        if (conditionRule.getMatchWay() == MatchWay.SUFFIX_IGNORE_CASE) {
            return deviceName.toLowerCase().endsWith(conditionRule.getBroadcastName().toLowerCase());
        }
        return false;
    }
}
