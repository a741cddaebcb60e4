/*
 * Adapts BG5A commands to the shared Bg5aController singleton for one device MAC. Each public
 * command checks its arguments, then hands a lambda to the per-device CommandCacheControl along
 * with the event names it lists and a timeout value. The controller is called only when the cache
 * runs that lambda. Controller events come back through the DeviceCallback registered in the
 * constructor and are forwarded to the InsCallback, while rejected arguments are reported as a
 * bg5a_action_error event with id 400.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.bg5a.Bg5aController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Bg5aControl {
  private static final String TAG = "Bg5aControl";
  private CommandCacheControl commandCache;
  private String deviceMac;
  private InsCallback callback;

  /**
   * Accepts only millisecond epoch values: a ten-digit seconds count fails the length check at
   * once, while a thirteen-digit millisecond count goes on to the year check. The year comes from
   * the UTC-formatted string, so the local zone never shifts the 2023 and 2099 bounds.
   */
  private boolean isValidTimestamp(long timestamp) {
    if (String.valueOf(timestamp).length() <= 10) {
      return false;
    }
    if (timestamp < 0) {
      return false;
    } else {
      Date dateTime = new Date(timestamp);
      SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      simple.setTimeZone(TimeZone.getTimeZone("UTC"));
      String smp = simple.format(dateTime);
      int year = Integer.parseInt(smp.split(" ")[0].split("-")[0]);
      // Discard timestamps less than 2023
      if (year < 2023) {
        return false;
      }
      if (year > 2099) {
        return false;
      }
    }
    return true;
  }

  // Offset must lie in [-12, 14] and be a multiple of 0.25
  private boolean isValidOffset(float offset) {
    // Both bounds are inclusive; multiplying by four turns quarter-hour steps into whole numbers,
    // so 5.75 gives 23 and passes while 5.3 gives 21.2 and fails.
    return !(offset < -12) && !(offset > 14) && offset * 4 % 1 == 0;
  }


  /**
   * A JSON failure is only printed; the event is still sent.
   */
  private void notifyError(int id, String message) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("bg5a_error_id", id);
      obj.put("bg5a_error_message", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    callback.onNotify(deviceMac, "BG5A", "bg5a_action_error", obj.toString());

  }

  /**
   * BG5A is fixed in the second slot of onNotify, and the controller callback's second and third
   * values go into its third and fourth slots.
   */
  private void notifyResult(String mac, String deviceType, String eventType) {
    callback.onNotify(mac, "BG5A", deviceType, eventType);
  }

  private void doCloseBluetooth() {
    Bg5aController.getInstance().closeBluetooth(deviceMac);
  }

  private void doDeleteHistoryData() {
    Bg5aController.getInstance().deleteHistoryData(deviceMac);
  }

  private void doEnableDisplayMode(boolean isEnable) {
    if (isEnable) {
      Bg5aController.getInstance().enableDisplayMode(deviceMac, 1);
    } else {
      Bg5aController.getInstance().enableDisplayMode(deviceMac, 0);
    }
  }

  /**
   * Unlike doEnableDisplayMode, true is sent as 0 and false as 1.
   */
  private void doEnableOfflineMeasure(boolean isEnable) {
    if (isEnable) {
      Bg5aController.getInstance().enableOfflineMeasure(deviceMac, 0);
    } else {
      Bg5aController.getInstance().enableOfflineMeasure(deviceMac, 1);
    }
  }

  private void doGetDeviceInfo() {
    Bg5aController.getInstance().getDeviceInfo(deviceMac);
  }

  private void doGetHistoryData() {
    Bg5aController.getInstance().getHistoryData(deviceMac, 0);
  }

  private void doSetMeasureType(int type) {
    Bg5aController.getInstance().setMeasureType(deviceMac, type);
  }

  private void doSetMeasureUnit(int unit) {
    Bg5aController.getInstance().setMeasureUnit(deviceMac, unit);
  }

  private void doSetTime(long timestamp, float offset) {
    Bg5aController.getInstance().setTime(deviceMac, timestamp, offset);
  }

  public void closeBluetooth() {
    // Each command lists its own success event followed by the shared error and timeout events.
    commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_closeBluetooth", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doCloseBluetooth());
  }

  public void deleteHistoryData() {
    commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_deleteHistoryData", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doDeleteHistoryData());
  }

  public void destroy() {
  }

  public void disconnect() {
    Bg5aController.getInstance().disconnect(deviceMac);
  }

  public void enableDisplayMode(boolean isFlipScreen) {
    commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_enableDisplayMode", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doEnableDisplayMode(isFlipScreen));
  }

  public void enableOfflineMeasure(boolean isEnable) {
    commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_enableOfflineMeasure", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doEnableOfflineMeasure(isEnable));
  }

  public void getDeviceInfo() {
    commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_getDeviceInfo", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doGetDeviceInfo());
  }

  public void getHistoryData() {
    // History retrieval gets 50000 instead of the 4500 used by every other command here.
    commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_getHistoryData", "bg5a_action_error", "action_communication_timeout"), 50000, () -> doGetHistoryData());
  }

  public void setMeasureType(int type) {
    // Any value other than 0 or 1 produces a 400 error event, and nothing reaches the cache or the
    // controller.
    if (type != 0 && type != 1) {
      notifyError(400, "InputParameterError");
    } else {
      commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_setMeasureType", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doSetMeasureType(type));
    }
  }

  public void setMeasureUnit(int unit) {
    if (unit == 1 || unit == 2) {
      commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_setMeasureUnit", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doSetMeasureUnit(unit));
    } else {
      notifyError(400, "InputParameterError");
    }

  }

  public void setTime(long timestamp, float offset) {
    // Both checks run before the cache is involved, so a seconds-based timestamp or an offset such
    // as 5.3 yields the 400 error instead of a controller call.
    if (isValidTimestamp(timestamp) && isValidOffset(offset)) {
      commandCache.commandExecuteInsSet(Arrays.asList("bg5a_action_setTime", "bg5a_action_error", "action_communication_timeout"), 4500, () -> doSetTime(timestamp, offset));
    } else {
      notifyError(400, "InputParameterError");
    }

  }

  /**
   * Sets the MAC and callback, registers the controller callback, and then creates the cache and
   * stores it in the manager's commandCacheControlMap under the MAC; every public command
   * dereferences that cache.
   */
  public Bg5aControl(String mac, InsCallback callBack) {
    deviceMac = mac;
    callback = callBack;
    DeviceCallback deviceCallback = (mac1, deviceType1, eventType) -> notifyResult(mac1, deviceType1, eventType);
    Bg5aController.getInstance().addDeviceCallback(deviceMac, deviceCallback);
    commandCache = new CommandCacheControl(deviceMac, "BG5A", "bg5a_action_error");
    iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceMac, commandCache);
  }
}
