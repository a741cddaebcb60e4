package com.brirotro.sdk.facade;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  /**
   * This value is not among the names SdkGuard accepts. That check reads the host app's package at
   * run time.
   */
  public static final String PACKAGE_NAME = "com.ido.ble";
  public static final String CHANNEL = "custom";
  public static final String FLAVOR = "";
  public static final int CODE_VERSION = 1;
  /**
   * This is the version string SdkApp.init writes to the log.
   */
  public static final String VERSION_NAME = "1.39.0";
  public static final boolean RELEASE = true;
  public static final String BUILD_TIME = "2019/0619/16:34";
}
