/*
 * Fills in the device and app context fields that LogBuilder.build appends to every item. The
 * values are read again on each call from Build, the default time zone and AppExecutor.
 */
package com.brirotro.sdk.log2;

import android.content.Context;
import android.os.Build;

import com.brirotro.sdk.facade.BuildConfig;
import com.brirotro.sdk.logmodel.LogItem;
import com.brirotro.sdk.timeout.AppExecutor;

import java.util.TimeZone;

public class LogHelper {

    /**
     * Adds the phone, app and SDK fields that every item carries.
     */
    public static void addCommonFields(LogItem log) {
        log.putContent(LogKeys.PHONE_TYPE, Build.MANUFACTURER);
        log.putContent(LogKeys.PHONE_VERSION, Build.VERSION.RELEASE);
        log.putContent(LogKeys.PHONE_NAME, Build.MODEL);
        log.putContent(LogKeys.PHONE_TIME_ZONE, TimeZone.getDefault().getID());
        Context context = AppExecutor.getContext();
        // AppExecutor may not hold a context yet. In that case the app name field is still added,
        // with an empty value.
        log.putContent(LogKeys.APP_NAME, context == null ? "" : context.getPackageName());
        log.putContent(LogKeys.SDK_VERSION, BuildConfig.VERSION_NAME);
    }
}
