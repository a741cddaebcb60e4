/*
 * Base for a single GATT operation run by the dispatcher. process(dispatcher) signals start,
 * checks the Bluetooth runtime and then the connection status, and only then calls the subclass's
 * process(). GATT events reach the request through the callback methods it inherits. cancel and
 * onError both go through finishRequest, which stops the timeout, unregisters from EventBus and
 * tells the dispatcher the request is done. setContext is expected before processing, because the
 * runtime check is passed mContext.
 */
package com.brirotro.sdk.common.ble.connect.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.CallSuper;

import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectMaster;
import com.brirotro.sdk.common.ble.connect.listener.IBleDispatcher;
import com.brirotro.sdk.common.ble.connect.listener.IBleRequest;
import com.brirotro.sdk.common.ble.connect.listener.IDispatchCallback;
import com.brirotro.sdk.common.ble.model.BleGattProfile;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;

import java.util.Map;
import java.util.UUID;

@SuppressWarnings("MissingPermission")
public abstract class BaseIORequest extends AbsDefaultRequest implements Handler.Callback, IBleRequest, IDispatchCallback {

  protected static final int MSG_REQUEST_TIMEOUT = 0x20;
  /**
   * The 30 s fallback applies only when no options are given; IORequestOptions carries its own
   * default.
   */
  protected long requestTimeout = 30 * 1000L;

  protected String mac;
  protected Context mContext;
  protected Handler mMainHandler;

  protected IBleDispatcher dispatcher;
  protected BleConnectMaster connectMaster;
  protected IORequestOptions requestOptions;
  protected RequestCallback callback;

  /**
   * The request registers with EventBus on construction and stays registered until finishRequest
   * runs.
   */
  public BaseIORequest(String mac, RequestCallback callback, IORequestOptions requestOptions) {
    this.mac = mac;
    this.callback = callback;
    this.requestOptions = requestOptions;
    if (requestOptions != null) {
      requestTimeout = requestOptions.getTimeout();
    }
    mMainHandler = new Handler(Looper.getMainLooper(), this);
    EventBusHelper.register(this);
  }

  @Override
  public void cancel() {
    // The callback is dropped before finishing, so a cancelled request reports nothing, not even
    // an error.
    this.callback = null;
    finishRequest();
  }

  @CallSuper
  @Override
  public void finishRequest() {
    stopRequestTiming();
    EventBusHelper.unregister(this);
    if (dispatcher != null) {
      dispatcher.onRequestFinish(this);
    }
  }

  public BleGattProfile getBleGattProfile() {
    return connectMaster.getBleGattProfile();
  }

  public BluetoothDevice getBluetoothDevice() {
    return connectMaster.getBluetoothDevice();
  }

  public BluetoothGatt getBluetoothGatt() {
    return connectMaster.getBluetoothGatt();
  }

  public BluetoothGattCharacteristic getCharacter(UUID serviceUUID, UUID characterUUID) {
    return connectMaster.getCharacter(serviceUUID, characterUUID);
  }

  public int getCurrentStatus() {
    // With no connection object the status reads 0, which processRequest turns into error 3206.
    if (connectMaster == null) return 0;
    return connectMaster.getConnectStatus();
  }

  public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getDeviceProfile() {
    return connectMaster.getDeviceProfile();
  }

  public String getMac() {
    return mac;
  }

  /**
   * @return 用于标注不同类型的请求 继承类需实现
   */
  public abstract String getRequestName();

  public long getRequestTimeout() {
    return requestTimeout;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      // Fires only after startRequestTiming. With the default 30000 ms, error 3202 arrives 30 s
      // after that call unless stopRequestTiming or finishRequest runs first.
      case MSG_REQUEST_TIMEOUT:
        onError(3202, "REQUEST_TIMEOUT");
        break;
    }
    return false;
  }

  @Subscribe
  public void onBluetoothStateChange(Integer state) {
    switch (state) {
      case BluetoothAdapter.STATE_ON:
        break;
      case BluetoothAdapter.STATE_OFF:
        break;
    }
  }

  @Override
  @CallSuper
  public void onError(int errorCode, String msg) {
    // The dispatcher is told the request is finished before the listener hears the error. Nulling
    // the callback keeps a later timeout from reporting a second time.
    finishRequest();
    if (callback != null) {
      callback.onError(errorCode, msg);
      callback = null;
    }
  }

  @CallSuper
  @Override
  public void onStart() {
    if (callback != null) {
      callback.onStart();
    }
  }

  public abstract void process();

  @Override
  public void process(IBleDispatcher dispatcher) {
    onStart();
    int status = BleRuntimeChecker.checkBleRuntime(mContext);
    if (requestOptions.isLoggable()) {
      BluetoothLog.i(String.format("Process %s, status %d", this.getClass().getName(), status));
    }

    // A non-zero result from the runtime check is passed to onError unchanged as the error code.
    if (status != 0) {
      onError(status, "runtime checking not pass, code = " + status);
      return;
    }
    // Any Throwable from processRequest, including one from a subclass's process(), ends the
    // request with 3200.
    try {
      processRequest();
    } catch (Throwable e) {
      if (requestOptions.isLoggable()) {
        BluetoothLog.e(e);
      }
      onError(3200, "request exception: " + e.getMessage());
    }
  }

  public void processRequest() {
    int status = getCurrentStatus();
    // Only status 2 runs process(). Status 3 and any unlisted value give 3204, and 0 gives 3206.
    switch (status) {
      case 2:
        process();
        break;
      case 3:
        onError(3204, "STATUS_DEVICE_DISCONNECTING");
        break;
      case 0:
        onError(3206, "REQUEST_FAILED_DEVICE_DISCONNECTED");
        break;
      default:
        onError(3204, "REQUEST_FAILED, current connect status: " + getCurrentStatus());
        break;
    }

  }

  public void setConnectMaster(BaseGattIOOperation connectMaster) {
    // Anything other than a BleConnectMaster is ignored, so connectMaster keeps its previous
    // value.
    if (connectMaster instanceof BleConnectMaster) {
      this.connectMaster = (BleConnectMaster) connectMaster;
    }
  }

  public void setContext(Context context) {
    this.mContext = context.getApplicationContext();
  }

  public void setDispatcher(IBleDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  public void startRequestTiming() {
    mMainHandler.sendEmptyMessageDelayed(MSG_REQUEST_TIMEOUT, getRequestTimeout());
  }

  public void stopRequestTiming() {
    mMainHandler.removeMessages(MSG_REQUEST_TIMEOUT);
  }
}
