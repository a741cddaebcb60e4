package com.brirotro.sdk.facade;

public class LibInfo {
    /**
     * VERSION must match SdkQuery.getVersionName and BuildConfig.VERSION_NAME, which repeat the
     * same literal.
     */
    public static final String LIB_NAME = "IDoBLELib";
    public static final String VERSION = "1.39.0";
    public static final String BUILD_DATE = "2019/0619/16:34";
}
