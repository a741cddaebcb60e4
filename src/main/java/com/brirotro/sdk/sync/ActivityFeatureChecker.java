/*
 * Reports whether the device function table enables activity; while no table is available, the
 * answer is false.
 */
package com.brirotro.sdk.sync;

import com.brirotro.sdk.facade.SdkQuery;
import com.brirotro.sdk.health3.FunctionTable;

public class ActivityFeatureChecker {

    public static boolean isActivityEnabled() {
        FunctionTable table = SdkQuery.getFunctionTable();
        return table != null ? table.activityEnabled : false;
    }
}
