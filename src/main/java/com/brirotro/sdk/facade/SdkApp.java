/*
 * Loads the native library, runs one-time SDK setup and holds the host Application for the rest of
 * the SDK. setApplication should run before init or initCore, because attachApplication and
 * BindSetup.setup read the static field, which stays null until then. init calls
 * SdkInitializer.initAll only on its first successful run but re-attaches, flushes events and logs
 * on every call.
 */
package com.brirotro.sdk.facade;

import android.app.Application;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.bind.BindSetup;
import com.brirotro.sdk.log2.EventLogger;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.timeout.AppExecutor;

public class SdkApp {

  static {
    // Runs once, when the class is first initialized; if the library cannot be found, the JVM
    // throws UnsatisfiedLinkError and the class fails to load.
    System.loadLibrary("VeryFitMulti");
  }

  public static boolean initialized = false;
  public static Application application;

  public static void init() {
    LogTool.initLogging();
    if (!initialized) {
      SdkInitializer.initAll();
      // The flag is set only after initAll returns, so an exception there leaves it false and the
      // next init tries again.
      initialized = true;
    }
    attachApplication();
    EventLogger.logFlushAndEvent();
    LogTool.logPrint("SDK", "ido-ble-sdk init ok, version is " + BuildConfig.VERSION_NAME + "," + BuildConfig.BUILD_TIME);
  }

  public static void attachApplication() {
    BindSetup.attach(application);
  }

  public static void initCore() {
    LogTool.stopLogging();
    BindManager.init();
    BindSetup.setup(application);
  }

  /**
   * Null is rejected so later reads through getApplication and through the SDK's
   * context (AppExecutor.getContext) see a set value once this has run.
   */
  public static void setApplication(Application application) {
    if (application == null) {
      throw new RuntimeException("application can not be null !");
    }
    SdkApp.application = application;
    AppExecutor.init(application);
  }

  public static Application getApplication() {
      return application;
  }

}
