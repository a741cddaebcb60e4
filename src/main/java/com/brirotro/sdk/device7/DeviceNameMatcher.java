/*
 * Classifies BLE devices found while scanning. Names are checked against fixed model names and
 * prefixes, DFU target names, and the device types held in the Viatom channel cache. Scan results
 * are checked for an advertised blood-pressure or glucose service UUID. Most name checks go
 * through StringUtils2.matchesDeviceName, so whether an entry acts as a full name or a prefix
 * depends on that helper.
 */
package com.brirotro.sdk.device7;

import android.os.ParcelUuid;
import android.text.TextUtils;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import com.brirotro.sdk.util.StringUtils2;
import com.brirotro.sdk.model.cloud.CheckmeChannelModel;
import com.brirotro.sdk.cache3.ViatomChannelCache;

import java.util.List;

public class DeviceNameMatcher {
    public static final String O2_NAME = "O2";
    public static final String BABY_O2_NAME = "BabyO2";
    public static final String ECG_RECORDER_PREFIX = "ECGRec_";
    public static final String VITALSCOUT_PREFIX = "Vitalscout_";
    public static final String VV310_HEALTHY_NAME = "VV310_Healthy";
    /**
     * Same string as VV310_HEALTHY_NAME, so its entry in KNOWN_DEVICE_NAMES matches exactly the
     * names the first one does.
     */
    public static final String VV310_HEALTHY_ALT_NAME = "VV310_Healthy";
    public static final String DFU_FIRST_STEP_NAME = "DfuTarg_First_step";
    public static final String DFU_SECOND_STEP_NAME = "DfuTarg_Second_step";
    public static final String O2_UPDATER_NAME = "O2 Updater";
    /**
     * The trailing space is part of the prefix, so a match also requires the space after the model
     * code.
     */
    public static final String BP5C_PREFIX = "BP5C ";
    public static final String BP5S_PREFIX = "BP5S ";
    public static final String C208S_NAME = "C208S";
    public static final String AOJ_PREFIX = "AOJ-";
    public static final String[] DFU_TARGET_NAMES = new String[]{
            DFU_FIRST_STEP_NAME,
            DFU_SECOND_STEP_NAME,
            O2_UPDATER_NAME

    };

    public static final String[] KNOWN_DEVICE_NAMES = new String[]{
            VV310_HEALTHY_NAME,
            VV310_HEALTHY_ALT_NAME,
            VITALSCOUT_PREFIX,
            ECG_RECORDER_PREFIX,
            O2_NAME,
            BABY_O2_NAME,
            BP5C_PREFIX,
            BP5S_PREFIX,
            C208S_NAME,
            AOJ_PREFIX
    };

    /**
     * The fixed list is tried first, and the channel cache is consulted only when none of its
     * entries match; the first hit returns true.
     */
    public static boolean isKnownDeviceName(String name) {
        for (String knownDeviceName : KNOWN_DEVICE_NAMES) {
            if (StringUtils2.matchesDeviceName(name, knownDeviceName)) {
                return true;
            }
        }
        if (isViatomDeviceName(name)) {
            return true;
        }
        return false;
    }

    public static boolean isViatomDeviceName(String name) {
        // The answer depends on what the channel cache holds at call time, so the same name can
        // match later once more channels are cached.
        List<CheckmeChannelModel> viatomChannels = ViatomChannelCache.getInstance().getChannels();
        for (CheckmeChannelModel viatomChannelModel : viatomChannels) {
            if (StringUtils2.matchesDeviceName(name, viatomChannelModel.getDevice_type())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters. For example, "BabyO2 12" returns true at the first check even though it may
     * also match "O2". A name that matches "O2" without those prefixes returns false before the
     * channel cache is checked, even if a channel lists it.
     */
    public static boolean isBabyO2OrC208(String name) {
        if (name.startsWith(C208S_NAME) || name.startsWith(BABY_O2_NAME)) {
            return true;
        } else if (StringUtils2.matchesDeviceName(name, O2_NAME)) {
            return false;
        } else return isViatomDeviceName(name);
    }

    public static boolean isBloodPressureDevice(ScanResult device) {
        // Only the advertised service UUID list is inspected; a result with a null or empty list
        // returns false.
        List<ParcelUuid> uuids = device.getScanRecord().getServiceUuids();
        if (uuids != null && !uuids.isEmpty()) {
            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(DeviceMasterBleSigBP.BLOOD_PRESSURE_SERVICE)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDfuTargetName(String name) {
        // Null or empty names are rejected before any matching.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (String dfuTargetName : DFU_TARGET_NAMES) {
            if (StringUtils2.matchesDeviceName(name, dfuTargetName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGlucoseDevice(ScanResult device) {
        // Uses the same UUID scan as the blood-pressure check, but against the glucose service
        // constant from SigGlucoseDevice.
        List<ParcelUuid> uuids = device.getScanRecord().getServiceUuids();
        if (uuids != null && !uuids.isEmpty()) {
            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(SigGlucoseDevice.glucoseService)) {
                    return true;
                }
            }
        }
        return false;
    }
}
