package com.quasanix.android.fw_update;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quasanix.android.fw_update";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER_URL = "https://fw.update-server.example/api/v1/";
  public static final String DELIVERY_PROCEDURE = "DP";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.1.7";
}
