/*
 * Drives one scale connection. Each public command is wrapped in a listener and handed to a
 * per-device command cache, and when the cache invokes that listener it calls the matching method
 * on the instruction set that talks to the device. The constructor builds the instruction set and
 * the cache from the same mac and device type, and it registers the cache in the manager's map
 * under that mac, so both exist before any command is sent. Commands that take a user id first run
 * a length check, which reports failure through the instruction callback instead of handing
 * anything over. A nested upgrade controller exposes firmware update steps over the same
 * instruction set, cache and shared currentMac field.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.Hs2sProInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs2sProControl implements DeviceControl {

	private final String deviceType;
	private Context context;
	private BaseComm comm;
	private InsCallback callback;
	/**
	 * Shared by disconnect, getIDPS, the id error notification and every upgrade-controller call.
	 * setCurrentMac and the static setMac overwrite it, but the cache map entry stays under the
	 * mac given to the constructor.
	 */
	private String currentMac;
	private static final String logTag = "Hs2sProControl";

	private Hs2sProInsSet insSet;

	/**
	 * Created once in the constructor with a null third argument, and every command method below
	 * goes through it.
	 */
	private CommandCacheControl commandCache;


	/**
	 * Upgrade controller bound to this instance's fields. Only isUpgradeState tolerates a null
	 * instruction set; the other methods call it directly.
	 */
	private UpDeviceControl upDeviceControl = new UpDeviceControl() {
		@Override
		public String getCurrentMac() {
			return currentMac;
		}

		@Override
		public boolean isUpgradeState() {
			return insSet != null && insSet.getCurrentState(currentMac);
		}

		@Override
		public void setCurrentState(boolean state) {
			insSet.setCurrentState(currentMac, state);
		}

		@Override
		public void judgeUpgrade(final DeviceInfoCallback callback) {
			// The upgrade info query is handed to the cache with the info action, the device error
			// action and a 4500 value, and it runs only when the cache invokes the listener.
			commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.queryInformation(callback);
				}
			});
		}

		@Override
		public void setInformation(List<Byte> message) {
			insSet.setInfo(message);
		}

		@Override
		public void stopUpgrade() {
			insSet.stopUpdate();
		}

		@Override
		public void startUpgrade() {
			// Starting the transfer lists the finish, stop and two error actions, and it passes -1
			// where every other command here passes 4500.
			commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up", "action.up.device.stop.up",
					"action.device.error","error_bp"), -1, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.startUpdate();
				}
			});
		}

		@Override
		public void setCurrentMac(String mac) {
			currentMac = mac;
		}

		@Override
		public void setData(FirmWare firmWare, List<byte[]> data) {
			insSet.setFirmWare(firmWare, data);
		}

	};

	@Override
	public void destroy() {

		// Tearing down is only a disconnect; the instruction set and the cache map entry are left
		// in place.
		disconnect();
	}

	@Override
	public void disconnect() {
		if (comm != null) {
			// Disconnects by the current mac, so a mac changed through setMac or setCurrentMac
			// decides which link is dropped. A null comm makes this a no-op.
			comm.disconnect(currentMac);
		}
	}

	@Override
	public void init() {

		if (insSet != null) {
			// With no instruction set, nothing is sent and no error is reported.
			insSet.identify();
		}
	}

	public Hs2sProControl(Context context, BaseComm communication, String packageName, String mac, String deviceType, InsCallback insCallback, BaseCommCallback callback) {
		this.deviceType = deviceType;
		this.context = context;
		this.currentMac = mac;
		this.comm = communication;
		this.callback = insCallback;
		// The instruction callback goes both to the instruction set and into the callback field,
		// so device results and the id-length error reach the same listener.
		this.insSet = new Hs2sProInsSet(packageName, communication, this.context, mac, deviceType, callback, insCallback);

		this.commandCache = new CommandCacheControl(mac, deviceType, null);
		// Registering under the mac lets the manager reach this cache by device address.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
	}


	/**
	 * Every command below follows this pattern. When the instruction set exists, the call is
	 * handed to the cache with a list that starts with the command's own result action, followed
	 * by action_error and action_communication_timeout, plus a 4500 value. When the instruction
	 * set is null, the call does nothing and reports nothing.
	 */
	public void getBattery() {

		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("battery_hs", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getBattery();
				}
			});
		}
	}

	public void setUnit(final int unit) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_unit_success", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setUnit(unit);
				}
			});
		}
	}

	public void startHeartRateMode() {

		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_start_heartrate_measure", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.startHeartRateMode();
				}
			});
		}
	}

	/**
	 * 获取用户信息
	 */
	public void getUserInfo() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_get_user_info", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getUserInfo();
				}
			});
		}
	}

	public void stopHeartRateMode() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_stop_heartrate_measure", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// Logged only when the cache actually runs the stop, not when the method is
					// called.
					Log.e(logTag, "stopHeartRateMode");
					insSet.stopHeartRateMode();
				}
			});
		}
	}

	public void getOfflineData(final String uid) {
		// The id check runs before the null test, so a bad id is reported even when no instruction
		// set exists. A null uid throws from length() inside the check.
		if (isValidId(uid) && insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_history_data", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getOfflineData(uid);
				}
			});
		}
	}

	/**
	 * 获取匿名用户数据数量
	 */

	public void getAnonymousDataCount() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_anonymous_data_num", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getAnonymousDataCount();
				}
			});
		}
	}

	public void getOfflineDataCount(final String uid) {
		if (isValidId(uid) && insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_history_data_num", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getOfflineDataCount(uid);
				}
			});
		}
	}

	/**
	 * 获取匿名用户数据
	 */

	public void getAnonymousData() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_anonymous_data", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getAnonymousData();
				}
			});
		}
	}

	/**
	 * 删除匿名用户数据
	 */

	public void deleteAnonymousData() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_delete_anonymous_data", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.deleteAnonymousData();
				}
			});
		}
	}

	/**
	 * 删除离线数据
	 *
	 * @param uid 用户id
	 */

	public void deleteOfflineData(final String uid) {
		if (isValidId(uid) && insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_delete_history_data", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.deleteOfflineData(uid);
				}
			});
		}
	}

	/**
	 * 创建或修改用户信息
	 *
	 * @param uid      用户id
	 * @param weight   用户体重
	 * @param age      用户年龄
	 * @param gender   用户性别
	 * @param height   用户身高
	 * @param unit     设置单位
	 * @param peopleType 人群数
	 */

	public void createOrUpdateUserInfo(final String uid, final float weight, final int age, final int gender, final int height, final int unit, final int peopleType) {
		if (isValidId(uid) && insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_create_or_update_user_info", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// The instruction set takes an eighth argument, which this method always
					// passes as 1, as specifyOnlineUsers also does.
					insSet.createOrUpdateUserInfo(uid, weight, age, gender, height, unit, peopleType,1);
				}
			});
		}
	}

	/**
	 * 删除用户信息
	 *
	 * @param uid 用户id
	 */

	public void deleteUserInfo(final String uid) {
		if (isValidId(uid) && insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_delete_user_info", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.deleteUserInfo(uid);
				}
			});
		}
	}

	/**
	 * 恢复出厂设置
	 */

	public void restoreFactorySettings() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_restore_factory_settings", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.restoreFactorySettings();

				}
			});
		}
	}

	/**
	 * 设置低功耗模式
	 */

	public void setPowerSavingMode(final int i) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_broadcast", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// The caller's int is passed unchanged as the broadcast setting; no range is
					// checked here.
					insSet.setBroadcast(i);
				}
			});
		}
	}

	/**
	 * 设置蓝牙灯
	 */

	public void setBleLight() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_ble_light", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setBleLight();
				}
			});
		}
	}

	/**
	 * 如果传入的id长度不是32位，则会提示命令失败，并且返回error_num为1
	 *
	 * @param uid 用户ID 必须32位
	 * @return id是否有效
	 */
	private boolean isValidId(String uid) {
		// Only the length is tested. For example, a 32-character id passes whatever its characters
		// are, while a 31- or 33-character one is rejected.
		int length = uid.length();
		if (length != 32) {
			JSONObject object = new JSONObject();
			try {
				object.put("error_num", 1);
				object.put("describe", "Error,the length of ID must be 32.");
				// The error goes out as action_error with error_num 1, the same action name the
				// command lists carry, so listeners get id failures and device errors on one
				// action.
				callback.onNotify(currentMac, deviceType, "action_error", object.toString());
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		return true;
	}

	/**
	 * 获取IDPS
	 *
	 * @return IDPS
	 */
	public String getIDPS() {
		// Read from the manager by the current mac rather than asked of the device, so nothing is
		// handed to the cache.
		return iHealthDevicesManager.getInstance().getDevicesIDPS(currentMac);
	}

	/**
	 * 在线用户设置
	 *
	 * @param uid        用户
	 * @param weight     用户体重
	 * @param age        年龄
	 * @param gender     性别
	 * @param height     身高
	 * @param unit       单位
	 * @param peopleType 人群数
	 */
	public void specifyOnlineUsers(final String uid, final float weight, final int age, final int gender, final int height, final int unit, final int peopleType) {
		if (isValidId(uid) && insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_specify_users", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.specifyOnlineUsers(uid, weight, age, gender, height, unit, peopleType,1);
				}
			});
		}
	}

	/**
	 * 指定本次测量的用户为游客
	 */
	public void specifyTouristUsers() {
		if (insSet != null) {
			// Shares action_specify_users with specifyOnlineUsers, so the two calls have the same
			// result action. No id is checked here because no user is given.
			commandCache.commandExecuteInsSet(Arrays.asList("action_specify_users", "action_error", "action_communication_timeout"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.specifyTouristUsers();
				}
			});
		}
	}

	public UpDeviceControl getUpDeviceControl() {
		return this.upDeviceControl;
	}



	/**
	 * These static accessors expose a given controller's private fields to other classes. They
	 * read the live fields, so a mac stored through setMac is what getMac, disconnect and the
	 * upgrade controller then use.
	 */
	public static Hs2sProInsSet getInsSet(Hs2sProControl control) {
		return control.insSet;
	}

	public static CommandCacheControl getCommandCache(Hs2sProControl control) {
		return control.commandCache;
	}

	public static String getMac(Hs2sProControl control) {
		return control.currentMac;
	}

	/**
	 * Returns the value it stored, so a caller can assign and use the mac in one expression. The
	 * cache stays registered under the old mac.
	 */
	public static String setMac(Hs2sProControl control, String mac) {
		control.currentMac = mac;
		return mac;
	}

	public static String getLogTag() {
		return logTag;
	}

}
