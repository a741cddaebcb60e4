/*
 * Wraps one device's SDK session. Its public methods turn plain arguments into SDK setting objects
 * and pass them to DeviceSession. Nine listeners, registered by the constructor, receive the SDK's
 * results and forward them as JSON strings through InsCallback.onNotify, tagged with the device
 * id, the device name and an action string. A request and its result are decoupled, so a caller
 * learns the outcome of a set, bind or sync only from a later callback. setAlarm and setTime share
 * two flags with the setting listener, and those flags decide whether alarm and time results are
 * forwarded.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.google.gson.Gson;
import com.ellelor.communication.model.AM5Alarm;
import com.ellelor.communication.utils.Log;
import com.brirotro.sdk.callback4.BindCallbacks;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.EventBus;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.callback4.NoticeCallbacks;
import com.brirotro.sdk.callback4.SettingCallbacks;
import com.brirotro.sdk.callback4.SimpleResultCallbacks;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.facade.DeviceSession;
import com.brirotro.sdk.facade.SdkQuery;
import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.health3.AlarmSetting;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.WatchBatteryInfo;
import com.brirotro.sdk.health3.DeviceTime;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.health3.Goal;
import com.brirotro.sdk.health3.HIDInfo;
import com.brirotro.sdk.health3.HandWearMode;
import com.brirotro.sdk.health3.HeartRateInterval;
import com.brirotro.sdk.health3.HeartRateMode;
import com.brirotro.sdk.health3.IncomingCallInfo;
import com.brirotro.sdk.health3.LiveData;
import com.brirotro.sdk.health3.LongSitSetting;
import com.brirotro.sdk.health3.NewMessageDetail;
import com.brirotro.sdk.health3.NotDisturbSetting;
import com.brirotro.sdk.health3.NoticeSwitchStatus;
import com.brirotro.sdk.health3.QuickSportMode;
import com.brirotro.sdk.health3.SerialNumberInfo;
import com.brirotro.sdk.health3.SoftVersionInfo;
import com.brirotro.sdk.health3.UnitSetting;
import com.brirotro.sdk.health3.UpHandGesture;
import com.brirotro.sdk.health3.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置数据指令封装 AM5
 * 
 */
public class InsSet_AM5 {
	/**
	 * Receives every notification this class produces. The listeners call it directly, so a null
	 * callback would throw on the first event the SDK delivers.
	 */
	private InsCallback callback;
	private Context context;
	/**
	 * deviceId and deviceName are passed unchanged as the first two arguments of every onNotify
	 * call, so a receiver can tell which watch an event came from.
	 */
	private String deviceId;
	private String deviceName;
	
	/**
	 * timePending is set by either setTime overload and cleared by the next TIME setting result.
	 * An action_set_time notification is sent only while it is set, so time results that no
	 * setTime call here asked for are dropped.
	 */
	private boolean timePending = false;
	/**
	 * alarmPending does the same for ALARM results: setAlarm sets it and the next ALARM result
	 * clears it.
	 */
	private boolean alarmPending = false;
	
	/**
	 * Building an instance immediately subscribes its listeners to the shared DeviceSession, so
	 * events can arrive as soon as the constructor returns.
	 */
	public InsSet_AM5(Context context, String deviceId, String deviceName, InsCallback callback) {
		this.context = context;
		this.callback = callback;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		// Java runs instance field initializers before the constructor body, so every listener
		// field declared further down is already non-null when it is registered here.
		registerListeners();
	}
	
	public void bindDevice(){
		DeviceSession.bindDevice();
	}
	
	public void unBindDevice(){
		DeviceSession.unbindDevice();
	}
	
	public void getActivityCount(){
		DeviceSession.queryActivityCount();
	}

	public void getBasicInfo(){
		DeviceSession.queryBasicInfo();
	}

	public void getFunctionInfo(){
		DeviceSession.queryFunctionInfo();
	}

	public void getLiveData(){
		DeviceSession.queryLiveData();
	}

	public void getMacAddress(){
		DeviceSession.queryMacAddress();
	}
	
	public boolean isBind(){
		return DeviceSession.isBound();
	}

	/**
	 * Removes exactly the nine listeners that registerListeners adds. When a listener is added to
	 * one method, it must be added to the other as well, or it will stay attached to the session.
	 */
	public void onDestory(){
		//listener
		DeviceSession.removeBindListener(bindListener);
		DeviceSession.removeUnbindListener(unbindListener);
		DeviceSession.removeDeviceInfoListener(deviceInfoListener);
		DeviceSession.removeSettingListener(settingListener);
		DeviceSession.removeNoticeListener(noticeListener);
		DeviceSession.removeCameraListener(cameraListener);
		DeviceSession.removeConfigSyncListener(configSyncListener);
		DeviceSession.removeHealthDataSyncListener(healthDataSyncListener);
		DeviceSession.removeActivitySyncListener(activitySyncListener);
	}
	
	public void reboot(){
		DeviceSession.reboot();
	}

	/**
	 * Copies each AM5Alarm field by field into a new AlarmSetting and sends the whole list in one
	 * call. An empty list sends an empty list, and a null list throws before anything is sent.
	 */
	public void setAlarm(List<AM5Alarm> alarmList){
		// The flag is raised before the list is built, so it is already true when the ALARM result
		// comes back. It also stays true if the loop throws.
		alarmPending = true;
		List<AlarmSetting> list = new ArrayList<>();
		for (int i = 0; i < alarmList.size(); i++) {
			AM5Alarm am5Alarm = alarmList.get(i);
			AlarmSetting alarmSetting = new AlarmSetting();
			alarmSetting.setAlarmId(am5Alarm.getAlarmId());
			alarmSetting.setAlarmHour(am5Alarm.getAlarmHour());
			alarmSetting.setAlarmMinute(am5Alarm.getAlarmMinute());
			alarmSetting.setAlarmType(am5Alarm.getAlarmType());
			alarmSetting.setOnOff(am5Alarm.getOn_off());
			alarmSetting.setWeekRepeat(am5Alarm.getWeekRepeat());
			list.add(alarmSetting);
		}

		DeviceSession.setAlarms(list);
	}
	/**
	 * steps must be a decimal integer string. A value such as "abc" or null makes Integer.parseInt
	 * throw, and no goal is sent.
	 */
	public void setGoal(String steps){
		Goal goal = new Goal();
		goal.sportStep = Integer.parseInt(steps);
		DeviceSession.setGoal(goal);
	}

	/**
	 * handMode 0 selects HandWearMode.lastHand and 1 selects HandWearMode.defaultHand. Any other
	 * value still sends the object, but without assigning hand here.
	 */
	public void setHandWearMode(int handMode){
		HandWearMode handWearMode = new HandWearMode();
		if(handMode==0){
			handWearMode.hand = HandWearMode.lastHand;
		}else if (handMode==1){
			handWearMode.hand = HandWearMode.defaultHand;
		}
		DeviceSession.setHandWearMode(handWearMode);
	}

	/**
	 * The four arguments fill the thresholds in order: type1 burn fat, type2 aerobic, type3 limit,
	 * type4 the user's maximum. They are passed through with no range checks.
	 */
	public void setHeartRateInterval(int type1,int type2,int type3,int type4){
		HeartRateInterval heartRateInterval = new HeartRateInterval();
		heartRateInterval.burnFatThreshold = type1;//（burn_fat_threshold）
		heartRateInterval.aerobicThreshold = type2;//（aerobic_threshold）
		heartRateInterval.limitThreshold = type3;//（limit_threshold）
		heartRateInterval.userMaxHr = type4;//（user_max_hr）
		DeviceSession.setHeartRateInterval(heartRateInterval);
	}

	/**
	 * mode 0, 1 and 2 select modeCode 170, 85 and 136. Any other mode leaves modeCode unassigned
	 * but still sends the object.
	 */
	public void setHeartRateMode(int enableOneValue,int mode,int period,int stoptime,int startTime,int heartRateInterval){
		HeartRateMode heartRateMode = new HeartRateMode();
		if(mode==0){
			heartRateMode.modeCode = 170;
		}else if(mode == 1){
			heartRateMode.modeCode = 85;
		}else if(mode == 2){
			heartRateMode.modeCode = 136;
		}
		// The four timing values are copied only when enableOneValue is exactly 1. Otherwise they
		// keep whatever HeartRateMode holds after construction.
		if(enableOneValue == 1){
			heartRateMode.value1 = period;
			heartRateMode.value2 = stoptime;
			heartRateMode.value3 = startTime;
			heartRateMode.value4 = heartRateInterval;
		}
		// The caller's raw mode is stored as well as the modeCode chosen above.
		heartRateMode.mode = mode;
		DeviceSession.setHeartRateMode(heartRateMode);
	}

	public void setIncomingCallInfo(String alias,String phoneNumber){
		IncomingCallInfo incomingCallInfo = new IncomingCallInfo();
		incomingCallInfo.name = alias;
		incomingCallInfo.number = phoneNumber;
		DeviceSession.setIncomingCallInfo(incomingCallInfo);
	}

	public void setLongSit(int startHour,int startMinute,int endHour,int endMinute, int interval,
						   boolean enabled, boolean[] days){
		LongSitSetting setting = new LongSitSetting();
		setting.setStartHour(startHour);
		setting.setStartMinute(startMinute);
		setting.setEndHour(endHour);
		setting.setEndMinute(endMinute);
		setting.setInterval(interval);
		setting.setEnabled(enabled);
		setting.setWeekDays(days);
		DeviceSession.setLongSit(setting);
	}

	/**
	 * type is shifted up by one (0 becomes 1, 1 becomes 2, 2 becomes 3), and any other type leaves
	 * it unassigned. The content argument fills the number field and text fills content.
	 */
	public void setNewMessageDetailInfo(int type,String content,String name,String text){
		NewMessageDetail newMessageDetail = new NewMessageDetail();
		if(type==0){
			newMessageDetail.type  = 1;
		}else if(type==2){
			newMessageDetail.type  = 3;
		}else if(type==1){
			newMessageDetail.type  = 2;
		}
		newMessageDetail.name = name;
		newMessageDetail.number = content;
		newMessageDetail.content = text;
		DeviceSession.setNewMessageDetailInfo(newMessageDetail);
	}

	public void setNotDisturbPara(boolean open,int startHour,int startMinute,int endHour,int endMinute){
		NotDisturbSetting notDisturbSetting = new NotDisturbSetting();
		// 170 is sent when open and 85 when closed. toSetUpHandGesture uses the same pair for its
		// onOff field.
		notDisturbSetting.switchState = open ? 170 : 85;
		notDisturbSetting.startHour = startHour;
		notDisturbSetting.startMinute = startMinute;
		notDisturbSetting.endHour = endHour;
		notDisturbSetting.endMinute = endMinute;
		DeviceSession.setNotDisturb(notDisturbSetting);
	}

	public void setQuickSportMode(QuickSportMode quickSportMode){
		DeviceSession.setQuickSportMode(quickSportMode);
	}

	public void setStopInComingCall(){
		DeviceSession.stopIncomingCall();
	}

	/**
	 * Changes a single unit slot and keeps the rest. For example, with type 3 and temp 1, only
	 * unit3 becomes 1, and the other seven slots keep the values the SDK last reported.
	 */
	public void setUnit(int type, int temp){
		// Starting from the SDK's stored setting is what keeps the other slots. When nothing is
		// stored yet, all eight slots start at 0.
		UnitSetting unitSetting = SdkQuery.getUnitSetting();
		if(unitSetting==null){
			unitSetting = new UnitSetting();
			unitSetting.unit0 = 0;
			unitSetting.unit1 = 0;
			unitSetting.unit2 = 0;
			unitSetting.unit3 = 0;
			unitSetting.unit4 = 0;
			unitSetting.unit5 = 0;
			unitSetting.unit6 = 0;
			unitSetting.unit7 = 0;
		}
		// A type outside 0 to 7 matches no case, so the setting is sent unchanged.
		switch (type){
			case 0:
				unitSetting.unit0 = temp;
				break;
			case 1:
				unitSetting.unit1 = temp;
				break;
			case 2:
				unitSetting.unit2 = temp;
				break;
			case 3:
				unitSetting.unit3 = temp;
				break;
			case 4:
				unitSetting.unit4 = temp;
				break;
			case 5:
				unitSetting.unit5 = temp;
				break;
			case 6:
				unitSetting.unit6 = temp;
				break;
			case 7:
				unitSetting.unit7 = temp;
				break;
		}

		DeviceSession.setUnit(unitSetting);
	}

	/**
	 * The arguments fill the fields in order: y, m and d as year, month and day, w and h as weight
	 * and height, and g as gender. None are validated.
	 */
	public void setUserInfo(int y, int m, int d, int w, int h, int g){
		UserInfo userInfo = new UserInfo();
		userInfo.year = y;
		userInfo.month = m;
		userInfo.day = d;

		userInfo.weight = w;
		userInfo.height = h;

		userInfo.gender = g;
		DeviceSession.setUserInfo(userInfo);
	}

	/**
	 * Builds the same UserInfo as setUserInfo and differs only in handing it to
	 * DeviceSession.setUserInfoPending.
	 */
	public void setUserInfoPending(int y, int m, int d, int w, int h, int g){
		UserInfo userInfo = new UserInfo();
		userInfo.year = y;
		userInfo.month = m;
		userInfo.day = d;

		userInfo.weight = w;
		userInfo.height = h;

		userInfo.gender = g;
		DeviceSession.setUserInfoPending(userInfo);
	}

	public void stopSyncActivityData(){
		DeviceSession.stopSyncActivity();
	}
	
	public void stopSyncConfigData(){
		DeviceSession.stopSyncConfig();
	}

	public void stopSyncHealthData(){
		DeviceSession.stopSyncHealth();
	}

	public void syncActivityData(){
		DeviceSession.syncActivity();
	}
	
	public void syncConfigData(){
		DeviceSession.syncConfig();
	}

	public void syncHealthData(){
		DeviceSession.syncHealth();
	}

	public void setTime(int year, int month, int day, int hour, int minute, int second, int weekday){
		DeviceTime deviceTime = new DeviceTime();
		deviceTime.year = year;
		deviceTime.month = month;
		deviceTime.day = day;
		deviceTime.hour = hour;
		deviceTime.minute = minute;
		deviceTime.second = second;
		// The device counts weekdays from one less than the caller does, so weekday 1 is sent as 0
		// and weekday 7 as 6.
		deviceTime.week = weekday-1;
		DeviceSession.setDeviceTime(deviceTime);
		// Here the flag is raised after the request is sent. The no-argument overload raises it
		// before.
		timePending = true;
	}

	/**
	 * Sends the session's notion of the current time instead of caller-supplied fields. The result
	 * comes back through the same TIME path as the explicit overload.
	 */
	public void setTime(){
		timePending = true;
		DeviceSession.setDeviceTimeNow();
	}
	
	public void toSetUpHandGesture(boolean open, boolean isShowTime, String startTime, String startHour, String startMinute, String endHour, String endMinute){
		UpHandGesture upHandGesture = new UpHandGesture();
		upHandGesture.onOff = (open ? 170 : 85);
		upHandGesture.showSecond = (isShowTime ? 1 : 0);
		// startTime is parsed into hasTimeRange whatever isShowTime is, so it must always be
		// numeric.
		upHandGesture.hasTimeRange = Integer.parseInt(startTime);
		// The four window strings are parsed only when isShowTime is true, and isShowTime also
		// sets showSecond. When it is false, they are never read, even if they are null. When it
		// is true, one unparsable string throws before anything is sent.
		if(isShowTime){
			upHandGesture.startHour = Integer.parseInt(startHour);
			upHandGesture.startMinute = Integer.parseInt(startMinute);
			upHandGesture.endHour = Integer.parseInt(endHour);
			upHandGesture.endMinute = Integer.parseInt(endMinute);
		}
		DeviceSession.setUpHandGesture(upHandGesture);
	}

	/**
	 * Reports unbind results under action_user_unbind with status 3 on success and 4 on failure,
	 * matching the status numbers the bind and sync listeners use.
	 */
	private SimpleResultCallbacks.SimpleResultListener unbindListener = new SimpleResultCallbacks.SimpleResultListener() {
        @Override
        public void onSuccess() {
        	JSONObject json = new JSONObject();
        	try {
				json.put("status", 3);
				json.put("action", "action_user_unbind");
				json.put("description", "no error");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	callback.onNotify(deviceId, deviceName, "action_user_unbind", json.toString());
        }

        @Override
        public void onFailed() {
            JSONObject json = new JSONObject();
            try {
                json.put("status", 4);
                json.put("action", "action_user_unbind");
                json.put("description", "unBind Fail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(deviceId, deviceName, "action_user_unbind", json.toString());
        }
    };
    
    /**
     * Of these device-info events, only function table, activity count, live data, MAC address and
     * basic info reach the callback. The other handlers send nothing.
     */
    private DeviceEventCallbacks.DeviceEventListener deviceInfoListener = new DeviceEventCallbacks.DeviceEventListener() {
        @Override
        public void onGetTime(DeviceTime deviceTime) {
        }

        @Override
        public void onGetNoticeCenterSwitchStatus(NoticeSwitchStatus noticeSwitchStatus) {
        }

        @Override
        public void onGetDeviceSummarySoftVersionInfo(SoftVersionInfo softVersionInfo) {
        }

        @Override
        public void onGetHIDInfo(HIDInfo hidInfo) {
        }

        @Override
        public void onGetBatteryInfo(WatchBatteryInfo batteryInfo) {
        }

        @Override
        public void onGetSNInfo(SerialNumberInfo serialNumberInfo) {
        }

        @Override
        public void onGetFunctionTable(FunctionTable functionTable) {
            Log.i("Am5HealthDataParser", "onGetFunctionTable");
            // Gson turns the SDK object's fields into JSON. The payload is that object alone,
            // without the status and action keys the other handlers add.
            String str = new Gson().toJson(functionTable);
            notifyCallback(str, "action_function_support");

        }

        @Override
        public void onGetActivityCount(ActivityCount activityCount) {
            String str = new Gson().toJson(activityCount);
            notifyCallback(str, "action_activity_count");

        }

        @Override
        public void onGetLiveData(LiveData liveData) {
            String str = new Gson().toJson(liveData);
            notifyCallback(str, "action_live_data");
        }

        @Override
        public void onGetMacAddress(String value) {
            JSONObject json = new JSONObject();
            try {
                // Spaces are stripped and letters upper-cased, so "aa bb cc" becomes "AABBCC". If
                // value is null, replaceAll throws before any key is stored, the exception is
                // caught, and an empty object "{}" is still forwarded.
                json.put("macAddress", value.replaceAll(" ", "").toUpperCase());
                json.put("action", "action_mac_address");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch(NullPointerException e){
                e.printStackTrace();
            }
            notifyCallback(json.toString(),"action_mac_address");
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            String str = new Gson().toJson(basicInfo);
            notifyCallback(str, "action_basic_info");
        }
    };
    
    /**
     * Bind results use status 3 for success, 4 for failure and 5 for cancel, all under
     * action_user_bind. onNeedAuth and onReject send nothing.
     */
    private BindCallbacks.BindListener bindListener = new BindCallbacks.BindListener() {
        @Override
        public void onFailed(BindCallbacks.BindError error) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", 4);
				json.put("action", "action_user_bind");
				// The BindError value itself is stored under description, not a fixed message as
				// the other branches use.
				json.put("description", error);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	callback.onNotify(deviceId, deviceName, "action_user_bind", json.toString());
        }

        @Override
        public void onCancel() {
			JSONObject json = new JSONObject();
			try {
				json.put("status", 5);
				json.put("action", "action_user_bind");
				json.put("description", "bind cancel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback.onNotify(deviceId, deviceName, "action_user_bind", json.toString());
        }

        @Override
        public void onNeedAuth() {
        }

        @Override
        public void onReject() {            
        }

        @Override
        public void onSuccess() {
        	JSONObject json = new JSONObject();
        	try {
				json.put("status", 3);
				json.put("action", "action_user_bind");
				json.put("description", "no error");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	callback.onNotify(deviceId, deviceName, "action_user_bind", json.toString());
        }
    };
    
    /**
     * Each forwarded event is {result: true, action}, with the same action string also used as the
     * onNotify tag. onUnReadMessage sends nothing.
     */
    private NoticeCallbacks.NoticeListener noticeListener = new NoticeCallbacks.NoticeListener() {
        @Override
        public void onCalling() {
        	JSONObject json = new JSONObject();
        	try {
				json.put("result", true);
				json.put("action", "action_notice_comming_call");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	notifyCallback(json.toString(), "action_notice_comming_call");
        }

        @Override
        public void onStopCall() {
        	JSONObject json = new JSONObject();
        	try {
				json.put("result", true);
				json.put("action", "action_notice_comming_call_stop");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	notifyCallback(json.toString(), "action_notice_comming_call_stop");
        }

        @Override
        public void onNewMessage() {
        	JSONObject json = new JSONObject();
        	try {
				json.put("result", true);
				json.put("action", "action_notice_new_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	notifyCallback(json.toString(), "action_notice_new_message");
        }

        @Override
        public void onUnReadMessage() {
        }
    };

    
    /**
     * Neither method of this listener notifies the callback.
     */
    private EventBus.EventListener cameraListener = new EventBus.EventListener() {
        @Override
        public void onFailed(EventBus.EventType event) {
        }

        @Override
        public void onSuccess(EventBus.EventType event) {
            EventBus.EventType cameraEnter = EventBus.EventType.CAMERA_ENTER;
        }
    };
    
    /**
     * Called once from the constructor. Each add here has a matching remove in onDestory.
     */
    private void registerListeners(){
		DeviceSession.addBindListener(bindListener);
		DeviceSession.addUnbindListener(unbindListener);
		DeviceSession.addDeviceInfoListener(deviceInfoListener);
		DeviceSession.addSettingListener(settingListener);
		DeviceSession.addNoticeListener(noticeListener);
		DeviceSession.addCameraListener(cameraListener);
		DeviceSession.addConfigSyncListener(configSyncListener);
        DeviceSession.addHealthDataSyncListener(healthDataSyncListener);
        DeviceSession.addActivitySyncListener(activitySyncListener);
	}
	
	/**
	 * 设置相关监听
	 */

	private SettingCallbacks.SettingListener settingListener = new SettingCallbacks.SettingListener() {
        // Both outcomes go through handleSettingResult with a success flag, so the mapping from
        // setting type to action string lives in one place.
        @Override
        public void onFailed(SettingCallbacks.SettingType type) {
            notifySettingResult(false, type);
        }

        @Override
        public void onSuccess(SettingCallbacks.SettingType type) {
            notifySettingResult(true, type);
        }
    };
    
    /**
     * The single point where every listener's message reaches the callback. msg becomes the last
     * argument and action the third.
     */
    private void notify(String msg, String action){
    	callback.onNotify(deviceId, deviceName, action, msg);
    }
    
    private void notifyCallback(String msg,String action){
    	notify(msg, action);
    }
    
    private void notifySettingResult(boolean result, SettingCallbacks.SettingType action){
    	handleSettingResult(result, action);
    }
    
    /**
     * Builds {result, action}, with the SettingType value stored under action, then picks the
     * outgoing action string by setting type. A SettingType without a case here produces no
     * notification.
     */
    private void handleSettingResult(boolean success, SettingCallbacks.SettingType action){
        JSONObject json = new JSONObject();
        try {
			json.put("result", success);
			json.put("action", action);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        switch (action) {
        	// Forwarded only when setAlarm raised the flag, and cleared on success or failure, so
        	// one setAlarm yields at most one notification. For example, setAlarm followed by two
        	// ALARM results sends the first and drops the second.
        	case ALARM:
                if(alarmPending){
                    callback.onNotify(deviceId,deviceName, "action_set_alarm",json.toString());
                }
                alarmPending = false;
            break;
        	// Works like ALARM, using timePending from either setTime overload.
        	case TIME:
        		if (timePending) {
        			callback.onNotify(deviceId, deviceName, "action_set_time", json.toString());
				}
        		timePending = false;
        	break;
        	// From here on, every listed type is forwarded unconditionally, whether or not this
        	// instance started the setting.
        	case GOAL:
				callback.onNotify(deviceId,deviceName, "action_set_goal",json.toString());
			break;
        	case USER_INFO:
				callback.onNotify(deviceId,deviceName, "action_set_user_info",json.toString());
			break;
		
        	case HAND_MODE:
				callback.onNotify(deviceId,deviceName, "action_set_hand_wear_mode",json.toString());
			break;
				
			case UP_HAND_GESTURE:
				callback.onNotify(deviceId,deviceName, "action_set_up_hand_gesture",json.toString());
			break;

			case HEART_RATE_INTERVAL:
				callback.onNotify(deviceId,deviceName, "action_set_heart_rate_interval",json.toString());
			break;
    			
        	case HEART_RATE_MEASURE_MODE:
				callback.onNotify(deviceId,deviceName, "action_set_heart_rate_measure_mode",json.toString());
			break;
				
			case NOT_DISTURB:
				callback.onNotify(deviceId,deviceName, "action_set_not_disturb",json.toString());
			break;
				
			case ONE_KEY_RESET:
				callback.onNotify(deviceId,deviceName, "action_set_one_key_reset",json.toString());
			break;
				
			case QUICK_SPORT_MODE:
				callback.onNotify(deviceId,deviceName, "action_set_sport_mode",json.toString());
			break;
				
			case LONG_SIT:
				callback.onNotify(deviceId,deviceName, "action_set_long_sit",json.toString());
			break;
				
			case UNIT:
				callback.onNotify(deviceId,deviceName, "action_set_unit",json.toString());
			break;
		}
    }

	/**
	 * Config sync reports lifecycle steps under action_sync_config: status 0 on start, 1 on stop,
	 * 3 on success and 4 on failure.
	 */
	private HealthDataCallbacks.ProtocolListener configSyncListener = new HealthDataCallbacks.ProtocolListener() {
		@Override
		public void onSuccess() {
			JSONObject json = new JSONObject();
			try {
				json.put("status", 3);
				json.put("action", "action_sync_config");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyCallback(json.toString(), "action_sync_config");
		}

		@Override
		public void onFailed() {
			JSONObject json = new JSONObject();
			try {
				json.put("status", 4);
				json.put("action", "action_sync_config");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyCallback(json.toString(), "action_sync_config");
		}

		@Override
		public void onStart() {
			JSONObject json = new JSONObject();
			try {
				json.put("status", 0);
				json.put("action", "action_sync_config");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyCallback(json.toString(), "action_sync_config");
		}

		@Override
		public void onStop() {
			JSONObject json = new JSONObject();
			try {
				json.put("status", 1);
				json.put("action", "action_sync_config");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyCallback(json.toString(), "action_sync_config");
		}
	};
	
	/**
	 * Health sync uses the same status numbers plus 2 for progress updates. Success also carries
	 * progress 100, and failure adds a description.
	 */
	private HealthDataCallbacks.SyncListener healthDataSyncListener = new HealthDataCallbacks.SyncListener() {
        @Override
        public void onSuccess() {
            JSONObject json = new JSONObject();
            try {
            	json.put("status", 3);
                json.put("progress", 100);
                json.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_health_data");
        }

        @Override
        public void onStop() {
        	JSONObject json = new JSONObject();
            try {
            	json.put("status", 1);
                json.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_health_data");
        }

        @Override
        public void onStart() {
        	JSONObject json = new JSONObject();
            try {
            	json.put("status", 0);
                json.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_health_data");
        }

        @Override
        public void onFailed() {
            JSONObject json = new JSONObject();
            try {
            	json.put("status", 4);
                json.put("description", "sync fail");
                json.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();            
            }
            notifyCallback(json.toString(), "action_sync_health_data");
        }

        @Override
        public void onProgress(int progress) {
            JSONObject json = new JSONObject();
            try {
            	json.put("status", 2);
                json.put("progress", progress);
                json.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_health_data");
        }

        @Override
        public void onGetHeartRateData(HeartRateData heartRateData, List<Event2> list) {
            // Only the first argument is serialized. The event or item list passed with it is not
            // part of the payload.
            String str = new Gson().toJson(heartRateData);
            notifyCallback(str, "action_sync_health_data_heart_rate");

        }

        @Override
        public void onGetSleepData(SampleRecord sampleRecord, List<SleepItem> list) {
            // Same pattern: the sleep items list is left out, and only sampleRecord is sent, under
            // its own action string.
            String str = new Gson().toJson(sampleRecord);
            notifyCallback(str, "action_sync_health_data_sleep");

        }

        @Override
        public void onGetSportData(AlarmRecord alarmRecord, List<SportItem> list) {
            // The sport callback delivers an AlarmRecord plus SportItem list, and only the
            // AlarmRecord is serialized.
            String str = new Gson().toJson(alarmRecord);
            notifyCallback(str, "action_sync_health_data_sport");

        }

        @Override
        public void onGetBloodPressureData(BloodPressureData bloodPressureData, List<BloodPressureItem> list) {
            String str = new Gson().toJson(bloodPressureData);
            notifyCallback(str, "action_sync_health_data_blood_pressure");
        }
    };

    /**
     * Activity sync reports status 0, 1, 3 and 4 under action_sync_activity. Data records go out
     * under the separate action_sync_activity_data, so a receiver can tell lifecycle messages from
     * payloads.
     */
    private HealthDataCallbacks.ActivityListener activitySyncListener = new HealthDataCallbacks.ActivityListener() {
        @Override
        public void onSuccess() {
        	JSONObject json = new JSONObject();
            try {
            	json.put("status", 3);
                json.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_activity");
        }

        @Override
        public void onStop() {
            JSONObject json = new JSONObject();
            try {
            	json.put("status", 1);
                json.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_activity");
        }

        @Override
        public void onStart() {
            JSONObject json = new JSONObject();
            try {
            	json.put("status", 0);
                json.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_activity");
        }

        @Override
        public void onFailed() {
            JSONObject json = new JSONObject();
            try {
            	json.put("status", 4);
                json.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyCallback(json.toString(), "action_sync_activity");
        }

        @Override
        public void onGetActivityData(ActivityData activityData) {
            // Each ActivityData is forwarded on its own as Gson JSON, one notification per record
            // the SDK delivers.
            String str = new Gson().toJson(activityData);
            notifyCallback(str, "action_sync_activity_data");
        }
    };
   
}
