/*
 * Keeps one BLE device connected by reacting to event bus events and posting delayed work on a
 * Handler bound to the given Looper. A scan result for the device starts a resume attempt, which
 * checks options, BLE runtime, OTA state and connect status before scheduling a connect through
 * DeviceHub with a bounded retry count. Each characteristic change records the last data time and
 * re-arms a watchdog that sends a heartbeat or quietly disconnects when data stops. Connection
 * callbacks release the device from the hub, cancel the watchdog and forward to the optional
 * listeners. Events arrive only between start(), which registers with the event bus, and stop(),
 * which unregisters and drops all pending handler work.
 */
package com.brirotro.sdk.connect2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.BaseConnector;
import com.brirotro.sdk.base.connect.ConnectResumeStrategy;
import com.brirotro.sdk.base.eventbus.ScanEvent;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.common.ble.connect.event.OTAEvent;
import com.brirotro.sdk.common.ble.utils.BluetoothUtils;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.IdentityLogger;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.ble.event.ConnectEvent2;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalDevice;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.util.List;
import java.util.Map;

/**
 * Per-device connector; the listener passed to the constructor goes to BaseConnector and is read
 * here as connectListener.
 */
public class ResumeConnector extends BaseConnector implements IdentityLogger {

  public static final String TAG = "Connector";
  public static final int VERSION = 1;

  public interface OnConnectedListener {
    void onConnected(Device device);
  }

  public interface OnErrorListener {
    void onError(Device device, int error, String message);
  }

  public interface OnDisconnectedListener {
    void onDisconnected(Device device, boolean isActive);
  }

  public Context context;
  public DeviceHub deviceHub;
  public Device device;
  public Handler handler;

  public ConnectResumeStrategy resumeStrategy;
  public BleConnectOptions options;

  public OnConnectedListener onConnectedListener = null;
  public OnErrorListener onErrorListener = null;
  public OnDisconnectedListener onDisconnectedListener = null;

  public DatabaseManager databaseManager;

  /**
   * Null until the first characteristic change, so both timeout checks stay false; set to 0 on a
   * passive disconnect, which makes both checks true until new data arrives.
   */
  public volatile Long lastDataTime;
  public volatile boolean isOtaRunning;
  /**
   * Counts resume attempts since the last successful connection; onConnected resets it.
   */
  public long retryCount;

  /**
   * Runs 200 ms after resumeConnect accepts an attempt and ends the resuming phase either way.
   */
  public Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      // The connect is only issued when BluetoothUtils reports the address as cached; otherwise
      // this attempt ends without connecting.
      if (BluetoothUtils.isCached(device.getId())) {
        DeviceHub.getInstance().connectDevice(device, options, connectListener);
        // Drops any other retry still queued so a single connect is in flight.
        handler.removeCallbacks(retryRunnable);
      }
      // Cleared here so the next matching scan result can start a new attempt.
      isResuming = false;
    }
  };

  /**
   * Options already stored on the device win over the strategy's options, which win over a
   * default-built set; the chosen set is written back to the device's extra info and mirrored in
   * the options field.
   */
  public ResumeConnector(
          Context context,
          DeviceHub deviceHub,
          Device device,
          Looper looper,
          ConnectResumeStrategy resumeStrategy,
          BluetoothConnectListener connectResumeListener) {
    super(connectResumeListener);
    this.context = context;
    this.deviceHub = deviceHub;
    this.device = device;
    handler = new Handler(looper);
    this.resumeStrategy = resumeStrategy;
    if (device.getExtraInfo("options") == null) {
      if (null == resumeStrategy.getOptions()) {
        device.putExtraInfo("options", new BleConnectOptions.Builder().build());
      } else {
        device.putExtraInfo("options", resumeStrategy.getOptions());
      }
    }
    options = (BleConnectOptions) device.getExtraInfo("options");
    databaseManager = DatabaseManager.getInstance();
  }

  /**
   * Registers for events and discards any retry or watchdog left on the handler from an earlier
   * run.
   */
  public void start() {
    EventBusHelper.register(this);
    handler.removeCallbacksAndMessages(null);
    isResuming = false;
  }

  /**
   * set onConnectedListener
   *
   * @param l OnConnectedListener
   */
  public void setOnConnectedListener(OnConnectedListener l) {
    onConnectedListener = l;
  }

  /**
   * set options
   *
   * @param options options
   */
  public void setOptions(BleConnectOptions options) {
    this.options = options;
  }

  /**
   * set onErrorListener
   *
   * @param l OnErrorListener
   */
  public void setOnErrorListener(OnErrorListener l) {
    onErrorListener = l;
  }

  /**
   * set onDisconnectedListener
   *
   * @param l OnDisconnectedListener
   */
  public void setOnDisconnectedListener(OnDisconnectedListener l) {
    onDisconnectedListener = l;
  }


  /**
   * on ble characteristic changed
   *
   * @param event CharacteristicChangedEvent
   */
  @Subscribe
  public void onCharacteristicChange(CharacteristicChangedEvent event) {
    // Events for other addresses are ignored; the device id is compared with the BLE address.
    if (!event.device.getAddress().equals(device.getId())) return;
    lastDataTime = System.currentTimeMillis();
    this.handler.removeCallbacks(timeoutRunnable);
    // Re-arms the watchdog one data timeout after the newest data, so it fires only when data
    // stops.
    this.handler.postDelayed(timeoutRunnable, resumeStrategy.getDataReceiveTimeOut());
  }

  /**
   * Watchdog with data timeout T: past 2T without data it disconnects; past T, only for model
   * VV330_1, it sends a heartbeat. Example with T = 5000: it fires about 5 s after the last data,
   * a successful heartbeat re-arms it, and at about 10 s with no new data the 2T check
   * disconnects.
   */
  public final Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      int connectStatus = VitalClient.getInstance().getConnectStatus(device);
      if (VitalClient.getInstance().isConnected(device)) {
        if (VitalClient.getInstance().isDeviceReady(device)) {
          if (isDataUpdateTimedOut()) {
            LogUtils.w("Connector", LogCommon.getPrefix(device) + ", connected, ready, but data receive time out!");
            DeviceHub.getInstance().disconnectQuietly(device);
          } else if (isDataReceiveTimedOut() && device.getModel() == DeviceModel.VV330_1) {
            LogUtils.d("Connector", device.getId() + ", " + device.getName() + " : connected, but data update time out.");
            sendHeartbeat(device);
          }
        } else if (connectStatus == 0) {
          LogUtils.w("Connector", LogCommon.getPrefix(device) + ", connected, but not ready, and data receive time out!");
          DeviceHub.getInstance().disconnectQuietly(device);
        }
      }
    }
  };

  /**
   * A completed command only re-arms the watchdog; lastDataTime moves only on characteristic
   * changes. A failed command disconnects quietly.
   */
  public final void sendHeartbeat(Device device) {
    CommandRequest commandRequest = new CommandRequest.Builder().setTimeout(3000).setType(2002).build();
    VitalClient.getInstance().execute(device, commandRequest, new Callback() {
      @Override
      public void onComplete(Map<String, Object> data) {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, resumeStrategy.getDataReceiveTimeOut());
      }

      @Override
      public void onError(int code, String msg) {
        LogUtils.w("Connector", LogCommon.getPrefix(ResumeConnector.this.device) + ", with HeartBeat command error code = " + code + ", msg = " + msg);
        DeviceHub.getInstance().disconnectQuietly(device);
      }
    });
  }

  @Override
  public void onConnected(Device device) {
    // Reset before notifying so a later disconnect starts with the full retry budget.
    retryCount = 0L;
    super.onConnected(device);
    if (null != onConnectedListener) {
      onConnectedListener.onConnected(device);
    }
  }

  @Override
  public void onDisconnected(Device device, boolean isActive) {
    // Releasing the device and cancelling the watchdog first keeps a stale timeout from
    // disconnecting a later connection.
    deviceHub.releaseDevice(device);
    handler.removeCallbacks(timeoutRunnable);
    super.onDisconnected(device, isActive);
    if (null != onDisconnectedListener) {
      onDisconnectedListener.onDisconnected(device, isActive);
    }
    // An active disconnect ends resuming entirely; a passive one keeps the connector registered so
    // scan results can resume it.
    if (isActive) {
      stop();
    } else {
      lastDataTime = 0L;
    }
  }

  @Override
  public void onError(Device device, int error, String message) {
    deviceHub.releaseDevice(device);
    handler.removeCallbacks(timeoutRunnable);
    super.onError(device, error, message);
    if (null != onErrorListener) {
      onErrorListener.onError(device, error, message);
    }
  }

  @Subscribe
  public void onOTAEvent(OTAEvent event) {
    if (!event.mac.equals(device.getId())) return;
    // The flag is true only after an OTA_START event; any other OTA event for this address clears
    // it.
    isOtaRunning = event.event.equalsIgnoreCase("OTA_START");
  }

  public boolean isEventBusRegistered() {
    return EventBusHelper.isRegister(this);
  }

  public final boolean isDataReceiveTimedOut() {
    // Strictly greater than the timeout; a null lastDataTime always yields false.
    return lastDataTime != null && System.currentTimeMillis() - lastDataTime > resumeStrategy.getDataReceiveTimeOut();
  }

  public final boolean isDataUpdateTimedOut() {
    // Same check with twice the timeout, so it implies isDataReceiveTimedOut.
    return lastDataTime != null && System.currentTimeMillis() - lastDataTime > resumeStrategy.getDataReceiveTimeOut() * 2L;
  }

  /**
   * Guards against overlapping resume attempts from repeated scan results; set in onScanEvent,
   * cleared by retryRunnable, stop(), start() or a refused attempt.
   */
  public volatile boolean isResuming = false;

  @Subscribe
  public void onScanEvent(ScanEvent event) {
    if (!event.event.equals("ON_SCAN_RESULT")) return;
    if (!event.device.getDevice().getAddress().equals(device.getId())) return;
    BleConnectOptions options = this.options;
    if (null != options && !options.isAutoConnect()) {
      return;
    }
    if (!DeviceHub.getInstance().isConnecting(device) && !DeviceHub.getInstance().isConnected(device)) {
      // A resume already in progress absorbs further scan results for the device.
      if (isResuming) return;
      isResuming = true;
      LogUtils.d("Connector", device.getId() + ", " + device.getName() + " : not connected, should resume connect.");
      EventBusHelper.getDefault().post(ConnectEvent2.resume(BluetoothUtils.getRemoteDevice(device.getId()), this.options));
      // Returning true from onResume hands the reconnect to the listener and ends this attempt.
      if (connectListener != null && connectListener.onResume(device)) {
        // resume by user
        LogUtils.d("Connector", device.getId() + ", " + device.getName() + " : onResume return true, abort resume connect");
        isResuming = false;
        return;
      }
      // Reports a found device as a start-scan followed at once by a stop-scan, on the event bus
      // and to the listener.
      notifyDeviceFound();
      boolean canResume = resumeConnect();
      // When resumeConnect accepts, the flag stays set until retryRunnable runs.
      if (!canResume) isResuming = false;
    }

  }

  public final void notifyDeviceFound() {
    EventBusHelper.getDefault().post(ConnectEvent2.startScan(BluetoothUtils.getRemoteDevice(device.getId()), options));
    if (connectListener != null) connectListener.onStartScan(device);
    EventBusHelper.getDefault().post(ConnectEvent2.stopScan(BluetoothUtils.getRemoteDevice(device.getId()), options));
    LogUtils.d("Connector", "onStopScan: found = true, connectResumeListener == null ? " + (null == connectListener));
    if (connectListener != null) connectListener.onStopScan(device);
  }

  /**
   * Checks run in order: auto-connect disabled, a non-zero BLE runtime code, an OTA in progress,
   * then connect status 1 or 3; the first that matches refuses. Null options count as auto-connect
   * allowed.
   */
  public final boolean canResume() {
    BleConnectOptions options = this.options;
    if (null != options && !options.isAutoConnect()) {
      return false;
    }
    int code = BleRuntimeChecker.checkBleRuntime(VitalClient.getInstance().getAppContext());
    if (code != 0) {
      LogUtils.w("try resume connection error, runtime code = " + code);
      return false;
    }
    if (isOtaRunning) {
      LogUtils.d("Connector", "device: " + device + " is doing OTA ...");
      return false;
    }
    int connectStatus = VitalClient.getInstance().getConnectStatus(device);
    if (connectStatus == 1) {
      LogUtils.d("Connector", device.getId() + ", " + device.getName() + " is connecting ...");
      return false;
    } else if (connectStatus == 3) {
      LogUtils.d("Connector", device.getId() + ", " + device.getName() + " is disconnecting ...");
      return false;
    }

    return true;
  }

  /**
   * try resume connection
   *
   * @return can resume connect
   */
  public final boolean resumeConnect() {
    if (!canResume()) return false;
    // With a total of 3, counts 0 to 3 are accepted and incremented, giving four attempts; the
    // fifth call sees 4 > 3, stops the connector and resets the count.
    if (retryCount > resumeStrategy.getRetryTotalCount()) {
      stop();
      retryCount = 0L;
      return false;
    } else {
      retryCount ++;
    }
    // The connect itself is deferred to retryRunnable on the handler.
    handler.postDelayed(retryRunnable, 200);
    return true;
  }

  /**
   * try stop resume connection
   */
  public void stop() {
    // Clears every pending retry and watchdog callback and unregisters, so no further events drive
    // this connector until start() runs again.
    isResuming = false;
    this.handler.removeCallbacksAndMessages(null);
    EventBusHelper.unregister(this);
  }

  /**
   * Returns the options stored on the device; otherwise builds a device from the first database
   * row for that id and returns its stored options; null when neither exists.
   */
  public final BleConnectOptions loadOptions(Device device) {
    BleConnectOptions options = (BleConnectOptions) device.getExtraInfo("options");
    if (options != null) {
      return options;
    }
    List<VitalDevice> list = databaseManager.getDeviceDAO().query(device.getId());
    if (list != null && list.size() > 0) {
      Device cacheDevice = new Device(list.get(0).getDeviceID(), list.get(0).getDeviceName(), list.get(0).getExtras());
      DeviceInfoUtils.initModel(device);
      LogUtils.d("Connector", LogCommon.getPrefix(device, this) + ", query from DB VitalDevice = " +  GSON.toJson(list.get(0)));
      return (BleConnectOptions) cacheDevice.getExtraInfo("options");
    }
    return null;
  }

  /**
   * Uses the same fallback order as the constructor, then shares the result with the strategy and
   * this connector; the device's extra info is left unchanged.
   */
  public final void initOptions(Device device) {
    BleConnectOptions options = loadOptions(device);
    if (null == options) {
      if (null == resumeStrategy.getOptions()) {
        options = new BleConnectOptions.Builder().build();
      } else {
        options = resumeStrategy.getOptions();
      }
    }
    resumeStrategy.setOptions(options);
    this.options = options;
  }
}
