/*
 * Decides from model and firmware version string whether a device supports newer commands.
 */
package com.brirotro.sdk.vv330;

import com.brirotro.sdk.common.utils.VersionUtils;
import com.brirotro.sdk.model.DeviceModel;

public class FirmwareChecker {

    @Deprecated
    public static boolean isSupported(String fwVersion, DeviceModel model) {
        return isFirmwareSupported(fwVersion, model);
    }

    public static boolean isFirmwareSupported(String fwVersion, DeviceModel model) {
        // True only for VV330_2, VV330_1 or VVABPM with a version strictly newer than 2.0.0.0014.
        // An equal version returns false.
        return (model == DeviceModel.VV330_2 ||
                model == DeviceModel.VV330_1||
                model == DeviceModel.VVABPM)
                && VersionUtils.compareVersion(fwVersion, "2.0.0.0014") > 0;
    }
}
