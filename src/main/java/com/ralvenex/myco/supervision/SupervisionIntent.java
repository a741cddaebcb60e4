/*
 * Both public builders go through createIntent, which sets the action and the package name. Only
 * when a callback is given, createIntent also adds a ResultReceiver. That receiver turns the
 * supervisor's result code into the matching callback method, running on the handler's thread.
 */
package com.ralvenex.myco.supervision;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the start/stop supervision broadcasts. The supervisor answers through the result
 * receiver carried in the intent, with one of the RESULT_ codes.
 */
public final class SupervisionIntent {

  public static final String ACTION_START_MONITOR = "com.ralvenex.myco.supervision.action.START_MONITOR";
  public static final String ACTION_STOP_MONITOR = "com.ralvenex.myco.supervision.action.STOP_MONITOR";
  public static final String EXTRA_PACKAGE_NAME = "com.ralvenex.myco.supervision.extra.PACKAGE_NAME";
  public static final String EXTRA_RESULT_RECEIVER = "com.ralvenex.myco.supervision.extra.RESULT_RECEIVER";

  public static final int RESULT_STARTED = 0;
  public static final int RESULT_START_FAILED = 1;
  public static final int RESULT_STOPPED = 2;

  private SupervisionIntent() {
  }

  @NonNull
  public static Intent createStartMonitorIntent(@NonNull String packageName,
      @Nullable SupervisionMonitor.ResultCallback callback, @Nullable Handler handler) {
    return createIntent(ACTION_START_MONITOR, packageName, callback, handler);
  }

  @NonNull
  public static Intent createStopMonitorIntent(@NonNull String packageName,
      @Nullable SupervisionMonitor.ResultCallback callback, @Nullable Handler handler) {
    return createIntent(ACTION_STOP_MONITOR, packageName, callback, handler);
  }

  private static Intent createIntent(String action, String packageName,
      @Nullable final SupervisionMonitor.ResultCallback callback, @Nullable Handler handler) {
    Intent intent = new Intent(action);
    intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
    // Without a callback the intent carries no receiver extra.
    if (callback != null) {
      // With a null handler, ResultReceiver calls onReceiveResult on whatever thread sends the
      // result, so the callback runs there.
      intent.putExtra(EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
          // Codes other than the three RESULT_ constants are ignored. The receiver does not check
          // which action it was built for, so it maps any of the three codes to its callback.
          if (resultCode == RESULT_STARTED) {
            callback.onStarted();
          } else if (resultCode == RESULT_START_FAILED) {
            callback.onStartFailed();
          } else if (resultCode == RESULT_STOPPED) {
            callback.onStopped();
          }
        }
      });
    }
    return intent;
  }
}
