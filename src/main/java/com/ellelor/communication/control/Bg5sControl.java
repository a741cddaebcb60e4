/*
 * Drives a BG5S meter through a Bg5sInsSet built in the constructor. Each device command is
 * wrapped in a CommandCacheInterface and handed to a CommandCacheControl stored in the manager
 * under the MAC. Command bodies check insSet and report error 101 through notifyInvalidState when
 * it is missing. setUnit and startMeasure reject bad arguments up front with error 400, while
 * setTime checks inside the command and falls back to the system clock. The nested UpDeviceControl
 * runs the firmware-upgrade steps on the same instruction set and cache, and adjustOfflineData
 * rewrites offline-record JSON on its own.
 */
package com.ellelor.communication.control;

import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.Bg5sInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bg5sControl implements DeviceControl {
  private static final String TAG = "Bg5sControl";
  // Uses the default time zone
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  /**
   * Formats and parses in GMT for the rewritten measure times in adjustOfflineData, while
   * dateFormat reads the incoming times in the default zone.
   */
  private static final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  static {
    gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
  }
  private String currentMac, hardwareVersion;
  private CommandCacheControl commandCache;
  private String deviceMac = "";
  private String deviceType = "";
  private InsCallback insCallback = null;
  private BaseComm baseComm;
  private Bg5sInsSet insSet;
  /**
   * The MAC this view reports is kept in currentMac, apart from deviceMac, while the upgrade flag
   * is read from and written to insSet under deviceMac.
   */
  private UpDeviceControl upDeviceControl = new UpDeviceControl() {
    @Override
    public String getCurrentMac() {
      return currentMac;
    }

    @Override
    public boolean isUpgradeState() {
      return insSet != null && insSet.getCurrentState(deviceMac);
    }

    @Override
    public void setCurrentMac(String mac) {
      currentMac = mac;
    }

    @Override
    public void setCurrentState(boolean isUpgrade) {
      if (insSet != null) {
        insSet.setCurrentState(deviceMac, isUpgrade);
      } else {
        notifyInvalidState();
      }
    }

    @Override
    public void judgeUpgrade(final DeviceInfoCallback infoCallback) {
      // Upgrade queries and starts go through the command cache with upgrade-specific event names,
      // whereas stopUpgrade calls insSet directly.
      commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error"),
          4500, new CommandCacheInterface() {
            @Override
            public void commandListener() {
              if (insSet != null) {
                insSet.queryInformation(infoCallback);
              } else {
                notifyInvalidState();
              }
            }
          });
    }

    @Override
    public void startUpgrade() {
      commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up", "action.up.device.stop.up",
          "action.device.error"), 4500, new CommandCacheInterface() {
        @Override
        public void commandListener() {
          if (insSet != null) {
            insSet.startUpdate();
          } else {
            notifyInvalidState();
          }
        }
      });
    }

    @Override
    public void stopUpgrade() {
      if (insSet != null) {
        insSet.stopUpdate();
      } else {
        notifyInvalidState();
      }
    }

    @Override
    public void setData(FirmWare addressData, List<byte[]> originalData) {
      insSet.setFirmWare(addressData, originalData);
    }

    @Override
    public void setInformation(List<Byte> unitInfo) {
      insSet.setInfo(unitInfo);
    }
  };

  /**
   * Null is rejected first. Otherwise the Date is formatted in UTC and split back into fields;
   * since those fields come from a real Date they are already consistent, so in practice the 2000
   * to 2099 year window decides.
   */
  private boolean isValidDate(Date dateTime) {
    if (dateTime == null) return false;
    SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    simple.setTimeZone(TimeZone.getTimeZone("UTC"));
    String smp = simple.format(dateTime);
    return isValidDateTime(Integer.parseInt(smp.split(" ")[0].split("-")[0]),
        Integer.parseInt(smp.split(" ")[0].split("-")[1]),
        Integer.parseInt(smp.split(" ")[0].split("-")[2]),
        Integer.parseInt(smp.split(" ")[1].split(":")[0]),
        Integer.parseInt(smp.split(" ")[1].split(":")[1]),
        Integer.parseInt(smp.split(" ")[1].split(":")[2]));
  }

  /**
   * Months 1, 3, 5, 7, 8, 10 and 12 allow 31 days, February allows 29 in leap years and 28
   * otherwise, and the other months 30; year 2000 is leap by the 400 rule, so February 29 passes.
   */
  private boolean isValidDateTime(int year, int month, int day, int hour, int min, int sec) {
    if (year < 2000 || year > 2099) {
      return false;
    }
    if (month <= 12 && month >= 1) {
      if (day < 1) {
        return false;
      }
      if (month == 1 || month == 3 || month == 5 || month == 10 || month == 12 || month == 7 || month == 8) {
        if (day > 31) {
          return false;
        }
      } else if (month == 2) {
        boolean isLeap = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
        if (isLeap) {
          if (day > 29) {
            return false;
          }
        } else {
          if (day > 28) {
            return false;
          }
        }
      } else {
        if (day > 30) {
          return false;
        }
      }
    } else {
      return false;
    }
    if (hour < 0 || hour > 23) {
      return false;
    }
    if (min < 0 || min > 59) {
      return false;
    }
    if (sec < 0 || sec > 59) {
      return false;
    }
    return true;
  }

  private boolean isValidTimeZone(float offset) {
    // Works in hundredths: 5.75 gives 575, a multiple of 25, and passes; anything outside -12 to
    // 14 hours fails, with both bounds inclusive.
    return !((offset * 100) < -1200) && !((offset * 100) > 1400) && ((offset * 100) % 25) == 0;
  }

  /**
   * The event goes out as action_error under this device's MAC and type; unlike
   * notifyInvalidState, a JSON failure here skips sending it.
   */
  private void notifyError(int errorNum, String errorDescription) {
    Log.w(TAG, errorDescription);
    try {
      JSONObject object = new JSONObject();
      object.put("error_num", errorNum);
      object.put("error_description", errorDescription);
      insCallback.onNotify(deviceMac, deviceType, "action_error", object.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Reported by the command bodies when insSet is null, and by setOfflineMeasurementMode when the
   * hardware version is missing or older than 3.0.0.
   */
  private void notifyInvalidState() {
    JSONObject mJsonObject = new JSONObject();
    try {
      mJsonObject.put("error_num", 101);
      mJsonObject.put("error_description", "Invalid state.");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    insCallback.onNotify(deviceMac, deviceType, "action_error", mJsonObject.toString());

  }

  /**
   * Takes the first single-digit d.d.d run and weighs its digits as hundreds, tens and units:
   * 3.0.2 gives 302 and returns 1, 2.9.9 gives 299 and returns -1, and a string with no such run
   * also returns -1.
   */
  private int checkHardwareVersion(String hardwareVersion) {
    Pattern pattern = Pattern.compile("\\d\\.\\d\\.\\d");
    Matcher matcher = pattern.matcher(hardwareVersion);
    if (matcher.find()) {
      String[] sp = matcher.group().split("\\.");
      Log.i(TAG, "checkHardware: " + hardwareVersion);
      int version = Integer.parseInt(sp[0]) * 100 + Integer.parseInt(sp[1]) * 10 + Integer.parseInt(sp[2]);
      if (version < 300) {
        return -1;
      } else {
        return 1;
      }
    } else {
      return -1;
    }
  }

  /**
   * @param context  当前控制器的上下文对象.
   * @param baseComm 通讯对象
   * @param mac      设备唯一标识
   * @param type     设备类型.
   */
  public Bg5sControl(Context context, BaseComm baseComm, String objectId, String mac, String type, InsCallback callback, BaseCommCallback commCallback, boolean isBackGround) {
    Log.p(TAG, Log.Level.INFO, "Bg5sControl", objectId, mac, type);
    this.baseComm = baseComm;
    insSet = new Bg5sInsSet(objectId, baseComm, context, mac, type, commCallback, callback, isBackGround);
    // This class keeps the same InsCallback that was given to the instruction set, for its own
    // error events.
    insCallback = callback;
    deviceMac = mac;
    deviceType = type;
    // Every command method dereferences commandCache, so it must be created here; it is also
    // stored in the manager map under the MAC.
    commandCache = new CommandCacheControl(deviceMac, deviceType, "action_error");
    iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceMac, commandCache);
  }

  /**
   * 调整离线数据的测量时间.
   *
   * @param testTime   测试时间.
   * @param dataString 离线数据.
   * @return 返回调整后的离线数据的json String对象.
   */
  public String adjustOfflineData(String testTime, String dataString) {
    // Empty input returns an empty JSON object's text, the same result as a JSON or date parse
    // failure.
    if (TextUtils.isEmpty(testTime) || TextUtils.isEmpty(dataString)) {
      JSONObject obj = new JSONObject();
      return obj.toString();
    }
    try {
      JSONObject obj = new JSONObject(dataString);
      // getJSONArray throws for a missing key, so a payload without offline_data ends in the catch
      // and also yields an empty object.
      JSONArray offlineDatas = obj.getJSONArray("offline_data");
      if (offlineDatas != null) {
        long testTimeMillis = dateFormat.parse(testTime).getTime();
        for (int i = 0; i < offlineDatas.length(); i++) {
          JSONObject offlineData = offlineDatas.getJSONObject(i);
          boolean isTest = offlineData.getBoolean("data_time_proof");
          // Only records flagged data_time_proof whose measure time is no later than testTime are
          // moved; all others are left as they are.
          if (isTest) {
            String datatime = offlineData.getString("data_measure_time");
            long measureTimeMillis = dateFormat.parse(datatime).getTime();
            if (measureTimeMillis <= testTimeMillis) {
              // Keeps the gap to testTime but anchors it at the current clock: a record at
              // 09:30:00 with testTime 10:00:00 becomes the present moment minus 30 minutes,
              // written in GMT.
              long realTimeStamp_Millis = (new Date().getTime()) - (testTimeMillis - measureTimeMillis);
              String realTime = gmtDateFormat.format(new Date(realTimeStamp_Millis));
              Log.d(TAG, String.format("adjustOfflineData() %s --> %s", datatime, realTime));
              offlineData.put("data_measure_time", realTime);
              int bloodValue = offlineData.getInt("data_value");
              String data_id = offlineData.getString("dataID");
              // Re-parsing the formatted string drops the milliseconds, so the new dataID is built
              // from the MAC, data_value and the same whole-second time stored in
              // data_measure_time.
              long realTimeMillis = gmtDateFormat.parse(realTime).getTime();
              String realDataId = ByteBufferUtil.getBgDataId(deviceMac, realTimeMillis, bloodValue);
              offlineData.put("dataID", realDataId);
              Log.d(TAG, String.format("adjustOfflineData() %s --> %s", data_id, realDataId));
            }
          }
        }
        return obj.toString();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    JSONObject obj = new JSONObject();
    return obj.toString();
  }

  /**
   * 关闭设备的蓝牙.
   */
  public void closeBluetooth() {
    commandCache.commandExecuteInsSet(Arrays.asList("action_close_bluetooth"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        if (insSet != null) {
          insSet.closeBluetooth();
        } else {
          notifyInvalidState();
        }
      }
    });
  }

  /**
   * 删除离线数据.
   */
  public void deleteOfflineData() {
    commandCache.commandExecuteInsSet(Arrays.asList("action_delete_offline_data"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        if (insSet != null) {
          insSet.deleteOfflineData();
        } else {
          notifyInvalidState();
        }
      }
    });

  }

  /**
   * 删除用过的Strip.
   */
  public void deleteUsedStrip() {
    commandCache.commandExecuteInsSet(Arrays.asList("action_delete_used_strip"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        if (insSet != null) {
          insSet.deleteUsedStrip();
        } else {
          notifyInvalidState();
        }
      }
    });
  }

  /**
   * 断开当前连接.
   */
  @Override
  @Deprecated
  public void destroy() {
    disconnect();
  }

  /**
   * 断开当前连接对象
   */
  @Override
  public void disconnect() {
    // Goes to BaseComm directly rather than through the command cache.
    baseComm.disconnect(deviceMac);
  }

  /**
   * 获取离线数据.
   */
  public void getOfflineData() {
    // Offline download is the only command given 50000 and the only one that also lists
    // action_error; it calls getStatusInfo with true, while getStatusInfo passes false.
    commandCache.commandExecuteInsSet(Arrays.asList("action_get_offline_data", "action_error"), 50000, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        if (insSet != null) {
          insSet.getStatusInfo(true);
        } else {
          notifyInvalidState();
        }
      }
    });
  }

  /**
   * 查询状态信息.
   */
  public void getStatusInfo() {
    commandCache.commandExecuteInsSet(Arrays.asList("action_get_status_info"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        if (insSet != null) {
          insSet.getStatusInfo(false);
        } else {
          notifyInvalidState();
        }
      }
    });
  }

  public UpDeviceControl getUpDeviceControl() {
    return upDeviceControl;
  }

  /**
   * 识别设备.
   */
  @Override
  @Deprecated
  public void init() {
    insSet.identify();
  }

  public void setDisplayMode(boolean isFlipScreen) {
    commandCache.commandExecuteInsSet(Arrays.asList("action_set_display_mode"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        if (insSet != null) {
          insSet.setDisplayMode(isFlipScreen);
        } else {
          notifyInvalidState();
        }
      }
    });
  }

  /**
   * 设置离线模式.
   * <p>
   * 需要硬件版本不低于 3.0.0.
   */
  public void setOfflineMeasurementMode(boolean isEnabled) {
    // The version is read from the manager's IDPS JSON at call time; if hardwareversion is absent,
    // the exception is printed and the field keeps the value it already held.
    String json = iHealthDevicesManager.getInstance().getDevicesIDPS(deviceMac);
    try {
      JSONObject obj = new JSONObject(json);
      hardwareVersion = obj.getString("hardwareversion");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    commandCache.commandExecuteInsSet(Arrays.asList("action_set_offline_measurement_mode"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        // Needs insSet, a known version and a checkHardwareVersion result of 1, meaning 3.0.0 or
        // later; failing any of these gives error 101. The flag is sent inverted, true as 0.
        if (insSet != null && hardwareVersion != null && checkHardwareVersion(hardwareVersion) >= 0) {
          if (isEnabled) {
            insSet.enableOfflineMeasurementMode(0);
          } else {
            insSet.enableOfflineMeasurementMode(1);
          }
        } else {
          notifyInvalidState();
        }
      }
    });

  }

  /**
   * 同步系统时间到设备中
   *
   * @param date     当前日期时间
   * @param timeZone 时区
   */
  public void setTime(Date date, float timeZone) {
    commandCache.commandExecuteInsSet(Arrays.asList("action_set_time"), 4500, new CommandCacheInterface() {
      @Override
      public void commandListener() {
        // Validation runs inside the cached command, so a bad date or zone still passes through
        // the cache. Instead of an error, it sends the current system time with
        // ByteBufferUtil.getTimeZone(), provided the system clock's UTC year lies within 2000 to
        // 2099.
        if (!isValidDate(date) || !isValidTimeZone(timeZone)) {
          if (isValidDate(new Date())) {
            if (insSet != null) {
              insSet.setTime(new Date(), ByteBufferUtil.getTimeZone());
            } else {
              notifyInvalidState();
            }
          } else {
            // Error 502 is raised only when the system clock is also out of range, with the UTC
            // clock text in the message; the return keeps the supplied values from being sent.
            SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            simple.setTimeZone(TimeZone.getTimeZone("UTC"));
            String d = String.format("The time got from system is wrong: " + simple.format(new Date
                ()));
            notifyError(502, d);
          }
          return;
        }
        if (insSet != null) {
          insSet.setTime(date, timeZone);
        } else {
          notifyInvalidState();
        }
      }
    });
  }

  /**
   * 设置单位
   *
   * @param unitType 单位类型, 1 或 2
   */
  public void setUnit(int unitType) {
    // Out-of-range units are rejected before the cache is involved, with error 400 and a message
    // naming the allowed range.
    if (unitType == 2 || unitType == 1) {
      commandCache.commandExecuteInsSet(Arrays.asList("action_set_unit"), 4500, new CommandCacheInterface() {
        @Override
        public void commandListener() {
          if (insSet != null) {
            insSet.setUnit(unitType);
          } else {
            notifyInvalidState();
          }
        }
      });
    } else {
      notifyError(400, "setUnit(int unitType) parameter unitType should be in" +
          " the range [1, 2].");

    }
  }

  /**
   * 启动测量
   *
   * @param measureType 测量类型, 1 或 2
   */
  public void startMeasure(int measureType) {
    // Follows the same pattern as setUnit, for measureType 1 or 2.
    if (measureType == 1 || measureType == 2) {
      commandCache.commandExecuteInsSet(Arrays.asList("action_start_measure"), 4500, new CommandCacheInterface() {
        @Override
        public void commandListener() {
          if (insSet != null) {
            insSet.startMeasure(measureType);
          } else {
            notifyInvalidState();
          }
        }
      });
    } else {
      notifyError(400, "startMeasure(int measureType) parameter measureType" +
          " should be in" + " the range [1, 2].");
    }

  }
}
