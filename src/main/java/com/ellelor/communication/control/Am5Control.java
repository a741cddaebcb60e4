/*
 * Wraps one wearable, identified by mac and clientId, so that most public requests become queued
 * commands. Those methods check insSet, then give the command cache three action names to wait for
 * (the command's own result action, "action_error" and "action_communication_timeout"), a 4500L
 * limit, and a listener that calls the matching InsSet_AM5 method once the cache runs it. Results
 * come back through the InsCallback given to the constructor, not as return values. A rejected
 * request makes notifyInvalidState send error 101 through that same callback. destroy, isBind,
 * reboot and setUserInfoPending call insSet directly, and disconnect and getConnectStatus use the
 * static DeviceSession.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.InsSet_AM5;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.model.AM5Alarm;
import com.ellelor.communication.utils.Log;
import com.brirotro.sdk.facade.DeviceSession;
import com.brirotro.sdk.health3.HandWearMode;
import com.brirotro.sdk.health3.QuickSportMode;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Am5Control implements DeviceControl {

	private String mac;
	private InsCallback callback;
	private String clientId;
	private Context context;
	/**
	 * Created once in the constructor; queued listeners read it through getInsSet at the moment
	 * they run, not when they were queued.
	 */
	private InsSet_AM5 insSet = null;
	/**
	 * Per-device command queue, also registered with the manager under mac so other code can reach
	 * it by address.
	 */
	private CommandCacheControl commandCache;

	public Am5Control(Context context, String mac, String clientId, InsCallback callback) {
		super();
		this.mac = mac;
		this.clientId = clientId;
		this.callback = callback;
		this.context = context;
		insSet = new InsSet_AM5(context, mac, clientId, callback);
		// "action_error" is the same action name that notifyInvalidState reports under, so cache
		// errors and invalid-state errors share one action.
		commandCache = new CommandCacheControl(mac, clientId, "action_error");
		// Registration happens before any command can be queued, because every request method
		// depends on this cache.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
	}

	/**
	 * Bind the device.
	 */
	public void bindDevice() {
		if (insSet != null) {
			// The command settles on its result "action_user_bind", an error or a communication
			// timeout; 4500L is the wait limit handed to the cache.
			commandCache.commandExecuteInsSet(
					Arrays.asList("action_user_bind", "action_error", "action_communication_timeout"), 4500L, new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							// Runs only when the cache dispatches the command, so bind requests
							// made in a row go out one at a time in cache order.
							getInsSet(Am5Control.this).bindDevice();
						}
					});
		} else {
			// Failures are reported as error 101 through the callback instead of thrown, so
			// callers never get an exception from this path.
			notifyInvalidState();
		}
	}

	@Override
	public void destroy() {
		// No null check and no queue: this runs at once even while commands are still waiting in
		// the cache.
		insSet.onDestory();
	}

	@Override
	public void disconnect() {
		// Static session call that does not use mac, so it is not tied to this control's device.
		DeviceSession.disconnect();
	}

	/**
	 * Get the number of sync data.
	 */
	public void getActivityCount() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_activity_count", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).getActivityCount();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get device's basic information.
	 */
	public void getBasicInfo() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_basic_info", "action_error", "action_communication_timeout"), 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					getInsSet(Am5Control.this).getBasicInfo();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	public boolean getConnectStatus() {
		// Asks the static DeviceSession, not the instruction set, so the answer does not depend on
		// mac or on the bind state.
		return DeviceSession.isConnected();
	}

	/**
	 * Get device's function relevant information.
	 */
	public void getFunctionInfo() {
		Log.i("Am5HealthDataParser", "getFunctionInfo");
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_function_support", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).getFunctionInfo();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get real time counts.
	 */
	public void getLiveData() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_live_data", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).getLiveData();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get mac address.
	 */
	public void getMacAddress() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_mac_address", "action_error", "action_communication_timeout"), 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					getInsSet(Am5Control.this).getMacAddress();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Nothing to do here; all setup happens in the constructor.
	 */
	@Override
	public void init() {
	}

	public boolean isBind() {
		// Read straight from the instruction set, so a bind still waiting in the queue is not yet
		// reflected.
		return insSet.isBind();
	}

	/**
	 * Reboot the device.
	 */
	public void reboot() {
		// Sent immediately without the queue, so it may run ahead of commands still waiting there.
		insSet.reboot();
	}

	/**
	 * Set up alarm to device.
	 */
	public void setAlarm(final List<AM5Alarm> alarms) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_alarm", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							// The list is captured without a copy here, so callers should leave it
							// unchanged until the queued command runs.
							getInsSet(Am5Control.this).setAlarm(alarms);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set target settings.
	 */
	public void setGoal(final String goal) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_goal", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).setGoal(goal);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set hand wear mode.
	 * 
	 * @param mode
	 *            {@link HandWearMode#lastHand} or {@link HandWearMode#defaultHand}
	 */
	public void setHandWearMode(final int mode) {
		// A mode matching neither HandWearMode constant sends error 101 and returns before
		// anything is queued.
		if (mode != HandWearMode.lastHand && mode != HandWearMode.defaultHand) {
			notifyInvalidState();
			return;
		}
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_hand_wear_mode", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).setHandWearMode(mode);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set heart rate interval.
	 */
	public void setHeartRateInterval(final int interval, final int startHour, final int startMinute, final int endHour) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_heart_rate_interval","action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Takes an end hour but no end minute; the four values are forwarded
							// in the order given.
							getInsSet(Am5Control.this).setHeartRateInterval(interval, startHour, startMinute, endHour);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set heart rate mode.
	 */
	public void setHeartRateMeasureMode(final int mode, final int startHour, final int startMinute, final int endHour, final int endMinute, final int interval) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(
					Arrays.asList("action_set_heart_rate_measure_mode", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Maps to setHeartRateMode; mode, the start and end times and interval
							// pass through unchanged and unchecked.
							getInsSet(Am5Control.this).setHeartRateMode(mode, startHour, startMinute, endHour, endMinute, interval);
						}
					});
		} else {
			notifyInvalidState();
		}

	}

	/**
	 * Notify an incoming call with caller name and number.
	 * 
	 * @param name
	 *            sender's name
	 * @param number
	 *            sender's mobile number
	 */
	public void setIncomingCallInfo(final String name, final String number) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_notice_comming_call", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).setIncomingCallInfo(name, number);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set long-sit reminder.
	 */
	public void setLongSit(final int startHour, final int startMinute, final int endHour, final int endMinute, final int interval, final boolean enabled, final boolean[] days) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_long_sit", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// days is forwarded as is; its length is not checked here, so any
							// expected size is left to InsSet_AM5.
							getInsSet(Am5Control.this).setLongSit(startHour, startMinute, endHour, endMinute, interval, enabled, days);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Queued under "action_notice_new_message"; messageType, sender, title and content are
	 * forwarded unchecked.
	 */
	public void setNewMessageDetailInfo(final int messageType, final String sender, final String title, final String content) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_notice_new_message", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).setNewMessageDetailInfo(messageType, sender, title, content);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set not disturb model.
	 */
	public void setNotDisturb(final boolean enabled, final int startHour, final int startMinute, final int endHour, final int endMinute) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_not_disturb", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							// Maps to setNotDisturbPara with enabled first, then the start and end
							// times.
							getInsSet(Am5Control.this).setNotDisturbPara(enabled, startHour, startMinute, endHour, endMinute);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set sport mode.
	 */
	public void setSportMode(final QuickSportMode mode) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_sport_mode", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							// The QuickSportMode object is forwarded as given; a null mode is not
							// caught here.
							getInsSet(Am5Control.this).setQuickSportMode(mode);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Notify that an incoming call session stops.
	 */
	public void setStopInComingCall() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_notice_comming_call_stop", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							// Uses its own stop action, separate from the incoming-call action, so
							// the cache waits for a distinct result.
							getInsSet(Am5Control.this).setStopInComingCall();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set device time.
	 * 
	 * @param weekday
	 *            <b>1~7</b>
	 */
	public void setTime(final int year, final int month, final int day, final int hour, final int minute, final int second, final int weekday) {
		// weekday must be 1 to 7: for example 0 or 8 sends error 101 and returns before queueing;
		// the other fields have no range check here.
		if (weekday < 1 || weekday > 7) {
			notifyInvalidState();
			return;
		}
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_time", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).setTime(year, month, day, hour, minute, second, weekday);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set device time.
	 */
	public void setTime() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_time", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Waits on the same "action_set_time" as the explicit overload; the
							// time values are chosen inside InsSet_AM5 because none are passed.
							getInsSet(Am5Control.this).setTime();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set unit.
	 * 
	 * @param unitType
	 *            meas type <b>0~7</b>
	 * @param unitValue
	 *            meas value
	 */
	public void setUnit(final int unitType, final int unitValue) {
		// unitType must be 0 to 7: for example -1 or 8 sends error 101; unitValue is not checked.
		if (unitType < 0 || unitType > 7) {
			notifyInvalidState();
			return;
		}
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_unit", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).setUnit(unitType, unitValue);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set user information.
	 */
	public void setUserInfo(final int height, final int weight, final int age, final int gender, final int stepLength, final int target) {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_set_user_info", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// All six values are forwarded unchecked in the order given.
							getInsSet(Am5Control.this).setUserInfo(height, weight, age, gender, stepLength, target);
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * @see Am5Control#setUserInfo(int, int, int, int, int, int)
	 */
	public void setUserInfoPending(int height, int weight, int age, int gender, int stepLength, int target) {
		// Unlike setUserInfo, this calls the instruction set at once with no queue and no null
		// check.
		insSet.setUserInfoPending(height, weight, age, gender, stepLength, target);
	}

	/**
	 * Stop sync activity data.
	 */
	public void stopSyncActivityData() {
		if (insSet != null) {
			// Uses the same "action_sync_activity" as syncActivityData, so start and stop wait for
			// the same result action.
			commandCache.commandExecuteInsSet(Arrays.asList("action_sync_activity", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).stopSyncActivityData();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Stop sync configuration.
	 */
	public void stopSyncConfigData() {
		if (insSet != null) {
			// Shares "action_sync_config" with syncConfigData, so start and stop settle on the
			// same action.
			commandCache.commandExecuteInsSet(Arrays.asList("action_sync_config", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).stopSyncConfigData();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Stop sync health data.
	 */
	public void stopSyncHealthData() {
		if (insSet != null) {
			// Shares "action_sync_health_data" with syncHealthData, so start and stop settle on
			// the same action.
			commandCache.commandExecuteInsSet(Arrays.asList("action_sync_health_data", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							getInsSet(Am5Control.this).stopSyncHealthData();
						}
					});
		} else {
			notifyInvalidState();
		}

	}

	/**
	 * Sync activity data from device.
	 */
	public void syncActivityData() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_sync_activity", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// The same action is used by stopSyncActivityData, so a result on it
							// can come from either command.
							getInsSet(Am5Control.this).syncActivityData();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Sync settings from device.
	 */
	public void syncConfigData() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_sync_config", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						
						@Override
						public void commandListener() {
							// Queued like the others; only the listener's call differs from
							// stopSyncConfigData.
							getInsSet(Am5Control.this).syncConfigData();
						}
					});
		} else {
			notifyInvalidState();
		}

	}

	/**
	 * Sync health data from device.
	 */
	public void syncHealthData() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_sync_health_data", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Queued like the others; only the listener's call differs from
							// stopSyncHealthData.
							getInsSet(Am5Control.this).syncHealthData();
						}
					});
		} else {
			notifyInvalidState();
		}

	}

	/**
	 * Unbind the device.
	 */
	public void unBindDevice() {
		if (insSet != null) {
			commandCache.commandExecuteInsSet(Arrays.asList("action_user_unbind", "action_error", "action_communication_timeout"), 4500L,
					new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Runs once the cache dispatches it, after any commands queued earlier
							// for this mac.
							getInsSet(Am5Control.this).unBindDevice();
						}
					});
		} else {
			notifyInvalidState();
		}
	}

	private void notifyInvalidState() {
		// Payload is {"error":101,"description":"Invalid state."}. The same code covers a missing
		// instruction set and out-of-range arguments, so receivers cannot tell these apart from
		// the payload.
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("error", 101);
			mJsonObject.put("description", "Invalid state.");
		} catch (JSONException e) {
			// If a put fails, the trace is printed and whatever was already added is still sent
			// below.
			e.printStackTrace();
		}
		// Called directly on the caller's thread, tagged with this control's mac and clientId
		// under "action_error".
		callback.onNotify(mac, clientId, "action_error", mJsonObject.toString());
	}
	
	// Accessor used by the queued command listeners.
	public static InsSet_AM5 getInsSet(Am5Control mAm5Control){
		// Returns the field as it is at call time, so a listener sees the current insSet when it
		// runs.
		return mAm5Control.insSet;
	}
}
