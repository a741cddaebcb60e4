package com.ralvenex.myco.supervision;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>Sends start/stop supervision monitoring requests for the calling app's package.
 * The requests are broadcast to receivers holding the
 * {@code com.ralvenex.myco.permission.SUPERVISE_APP} permission.</p>
 *
 * <p>Following are a few usage examples that illustrate the use of this class.
 *
 * <p>start monitoring
 * 
 * <pre class="prettyprint">
 *      SupervisionMonitor.startMonitoring(context, new SupervisionMonitor.ResultCallback() {<br />
 *          public void onStarted() {}<br />
 *          public void onStartFailed() {}<br />
 *          public void onStopped() {}
 *      });
 * </pre>
 *
 * <p>stop monitoring
 * 
 * <pre class="prettyprint">
 *      SupervisionMonitor.stopMonitoring(context, new SupervisionMonitor.ResultCallback() {<br />
 *          public void onStarted() {}<br />
 *          public void onStartFailed() {}<br />
 *          public void onStopped() {}
 *      });
 * </pre>
 */
public final class SupervisionMonitor {
	
  /**
   * Callback used to notify app when monitoring starts/stops.
   */
  public interface ResultCallback {
    /**
     * Called when monitoring starts.
     */
    void onStarted();
    /**
     * Called if monitoring could not be started.
     */
    void onStartFailed();
    /**
     * Called when monitoring stops.
     */
    void onStopped();
  }

  
  /**
   * Only receivers holding this permission get the start/stop broadcasts.
   */
  private static final String SUPERVISE_APP_PERMISSION = "com.ralvenex.myco.permission.SUPERVISE_APP";

  /**
   * Starts monitoring without a result handler.
   *
   * @param context A valid Context used to issue the broadcast.
   * @param callback A callback called when supervision is registered.
   */
  public static void startMonitoring(@NonNull Context context, @Nullable ResultCallback callback) {
    startMonitoring(context, callback, null);
  }

  /**
   * Stops monitoring without a result handler.
   *
   * @param context A valid Context used to issue the broadcast.
   * @param callback A callback passed into {@link #startMonitoring}.
   */
  public static void stopMonitoring(@NonNull Context context, @Nullable ResultCallback callback) {
    stopMonitoring(context, callback, null);
  }

  /**
   * Starts monitoring, posting results using the given handler.
   *
   * @param context A valid Context used to issue the broadcast.
   * @param callback A callback called when supervision is registered.
   * @param handler Used to post results.
   */
  public static void startMonitoring(
      @NonNull Context context,
      @Nullable ResultCallback callback,
      @Nullable Handler handler) {
    // The request names the caller by its own package. sendBroadcast returns at once, so any
    // result arrives later through the callback, not from this call.
    context.sendBroadcast(
        SupervisionIntent.createStartMonitorIntent(
            context.getPackageName(), callback, handler
        ),
        SUPERVISE_APP_PERMISSION
    );
  }

  /**
   * Stops monitoring, posting results using the given handler.
   *
   * @param context A valid Context used to issue the broadcast.
   * @param callback The callback passed into {@link #startMonitoring}.
   * @param handler Used to post results.
   */
  public static void stopMonitoring(
      @NonNull Context context, 
      @Nullable ResultCallback callback, 
      @Nullable Handler handler) {
    // Stop uses the same permission and package name as start. The docs ask for the callback
    // originally passed to startMonitoring.
    context.sendBroadcast(
        SupervisionIntent.createStopMonitorIntent(
            context.getPackageName(), callback, handler
        ),
        SUPERVISE_APP_PERMISSION
    );
  }

  /**
   * Static methods only; no instances.
   */
  private SupervisionMonitor() {
  }
}
