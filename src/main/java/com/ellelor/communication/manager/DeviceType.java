package com.ellelor.communication.manager;

import java.util.Map;

/**
 * The iHealth device models that discovery tells apart, each with the type name the library
 * reports and the start of the name the device advertises.
 */
enum DeviceType {
    UNNKOWN("", null),
    DAM3("AM3", "AM3"), DAM3S("AM3S", "AM3S"), DAM4("AM4", "AM4"),
    DHS2("HS2", "HS2"), DHS2S("HS2S", "HS2S"), DHS2SPRO("HS2S Pro", "HS2S Pro"), DHS3("HS3", "HS3"),
    DHS4("HS4", "HS4"), DHS4S("HS4S", "HS4S"), DHS5_WIFI("HS5", null), DHS5_BT("HS5", "HS5"),
    DBP3M("BP3M", null), DBP3L("BP3L", "BP3L"), DBP5("BP5", "BP5"), DBP5S("BP5S", "BP5S"),
    DBP7("BP7", "BP7"), DBP7S("BP7S", "BP7S"), DKN550BT("KN-550BT", "KN-550BT"),
    DKD926("KD-926", "KD-926"), DKD723("KD-723", "KD-723"), DABPM("ABP100", "ABP100"),
    DBG1S("BG1S", "BG1S"), DBG1A("BG1A", "BG1A"), DBG5("BG5", "BG5"), DBG5S("BG5S", "BG5S"),
    DPO1("PO1", "PO1"), DPO3("PO3", "PO3"), DECG3("ECG3", "ECG3"), DECG3_USB("ECG3USB", null),
    DFDIR_V3("FDIR-V3", "FDIR-V3"), DTS28B("TS28B", "TS28B"), DNT13B("NT13B", "NT13B"),
    DPT3SBT("PT3SBT", "PT3SBT");

    final String typeName;
    private final String namePrefix;

    DeviceType(String typeName, String namePrefix) {
        this.typeName = typeName;
        this.namePrefix = namePrefix;
    }

    /** The model whose name prefix is the longest that the name starts with. */
    static DeviceType fromName(String name) {
        DeviceType found = UNNKOWN;
        if (name == null) {
            return found;
        }
        for (DeviceType type : values()) {
            if (type.namePrefix != null && name.startsWith(type.namePrefix)
                    && (found == UNNKOWN || type.namePrefix.length() > found.namePrefix.length())) {
                found = type;
            }
        }
        return found;
    }

    /** A BLE scan result: told apart by its advertised name. */
    static DeviceType fromScan(String name, String serviceUuids, Map<String, Object> extra) {
        DeviceType type = fromName(name);
        return type == DHS5_BT ? UNNKOWN : type;
    }
}
