package com.ralvenex.myco.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/**
 * Facts about the handset platform that the client library talks to.
 */
public final class AscomSupport {

    /**
     * Package of the platform extensions, whose meta-data names the platform's API level.
     */
    static final String PLATFORM_PACKAGE = "com.ralvenex.myco.extensions";

    static final String API_LEVEL_KEY = "com.ralvenex.myco.support.API_LEVEL";

    private AscomSupport() {
    }

    public static final class Api {

        private Api() {
        }

        /**
         * @return the platform services' API level, or 0 when the platform is not installed.
         */
        public static int getLevel(@NonNull Context context) {
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(PLATFORM_PACKAGE, PackageManager.GET_META_DATA);
                return ai.metaData == null ? 0 : ai.metaData.getInt(API_LEVEL_KEY);
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
    }
}
