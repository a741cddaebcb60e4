package com.brirotro.sdk.scan;

import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.ProtocolStandard;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Tells a scanned device's kind from the service UUIDs it advertises: the Bluetooth SIG services
 * of a blood pressure meter (0x1810), a pulse oximeter (0x1822) and a health thermometer (0x1809).
 */
public class BondedDeviceFilter {

    private static final BondedDeviceFilter INSTANCE = new BondedDeviceFilter();
    private static final String SIG_BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";
    private final Map<String, DeviceType> sigServices = new HashMap<>();

    private BondedDeviceFilter() {
        sigServices.put("1810", DeviceType.BloodPressureMeter);
        sigServices.put("1822", DeviceType.Oximeter);
        sigServices.put("1809", DeviceType.Thermometer);
    }

    public static BondedDeviceFilter getInstance() {
        return INSTANCE;
    }

    private DeviceType typeOf(String uuid) {
        String text = uuid == null ? "" : uuid.toLowerCase(Locale.US);
        if (text.length() != 36 || !text.startsWith("0000") || !text.endsWith(SIG_BASE_SUFFIX)) {
            return DeviceType.Unknown;
        }
        DeviceType type = sigServices.get(text.substring(4, 8));
        return type == null ? DeviceType.Unknown : type;
    }

    /** The device type code of a service UUID as two decimal digits, "00" when it names none. */
    public String offsetMacAddress(String uuid) {
        return String.format(Locale.US, "%02d", typeOf(uuid).getCode());
    }

    /** Standard when one of the UUIDs is such a SIG service, Unknown otherwise. */
    public ProtocolStandard resolveType(List<UUID> uuids) {
        for (UUID uuid : uuids) {
            if (typeOf(uuid.toString()) != DeviceType.Unknown) {
                return ProtocolStandard.Standard;
            }
        }
        return ProtocolStandard.Unknown;
    }
}
