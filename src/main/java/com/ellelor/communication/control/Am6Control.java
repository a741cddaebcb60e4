/*
 * Drives one AM6 wearable identified by its MAC address. Each public action first checks its
 * arguments; on bad input it reports error 1003 straight to the InsCallback and never touches the
 * device. Valid requests go to the CommandCacheControl with three things: the action names that
 * can end the request, a timeout value, and a lambda that calls the matching Am6Controller method
 * for this MAC. Replies travel the other way, from the callback registered with Am6Controller in
 * the constructor into onNotify, tagged "AM6". An instance must be built before any action,
 * because the constructor creates and registers the command cache.
 */
package com.ellelor.communication.control;

import android.net.Uri;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.command.am6.Am6Command;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.am6.Am6Controller;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AM6控制类
 */
public class Am6Control {
    private static final String logTag = "Am6Control";
    /**
     * MAC of the device this instance drives; the Am6Controller calls, the callback registration
     * and the cache entry are all keyed by it.
     */
    private String deviceMac;
    /**
     * Receives both device notifications and locally detected parameter errors; it must be
     * non-null, or every onNotify call throws NullPointerException.
     */
    private InsCallback insCallback;
    /**
     * Built in the constructor; every device request except disconnect is routed through it.
     */
    private CommandCacheControl commandCache;

    public Am6Control(final String deviceMac, final InsCallback mInsCallback) {
        this.deviceMac = deviceMac;
        this.insCallback = mInsCallback;

        // Adapts the controller callback to onDeviceNotify, so notifications for this device reach
        // insCallback with the product type attached.
        DeviceCallback deviceCallback = (mDeviceMac, action, message) -> onDeviceNotify(mDeviceMac, action, message);

        // Registered under deviceMac, so the lambda above is tied to this device's address.
        Am6Controller.getInstance().addDeviceCallback(deviceMac, deviceCallback);

        // The third argument is the error action name given to the cache, the same action string
        // notifyActionError sends.
        commandCache = new CommandCacheControl(deviceMac, "AM6", "action_error");
        // Publishes the cache in the manager's map under the same MAC, so other code can reach it
        // by address.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceMac, commandCache);
    }

    /**
     * Only the fixed product type "AM6" is added; the action and the message pass through
     * unchanged.
     */
    private void onDeviceNotify(String deviceMac, String action, String message) {
        insCallback.onNotify(deviceMac, "AM6", action, message);
    }

    //region ========================================== action ================================================

    /**
     * 销毁AM6
     */
    public void destroy() {

    }

    /**
     * Used only by setRaiseToLightRemind, after its range check has passed; the arguments reach
     * the controller unchanged.
     */
    private void sendRaiseToLightRemind(final int isOn, final int starTs, final int endTs) {
        Am6Controller.getInstance().setRaiseToLightRemind(deviceMac, isOn, starTs, endTs);
    }

    /**
     * 查找设备
     *
     * @param type 查找类型，0 或 1
     */
    public void findDevice(final int type) {
        // Only types 0 and 1 are accepted. For example, type 2 produces an action_error with
        // error_num 1003, and no command is queued.
        if (type != 0 && type != 1) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        // Each queued request lists its own result action plus action_error and
        // action_communication_timeout, the actions that can end it; the lambda performs the
        // actual send.
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_findDevice",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendFindDevice(type));
    }

    private void sendFindDevice(final int type) {
        Am6Controller.getInstance().findDevice(deviceMac, type);
    }

    /**
     * 获取睡眠数据
     */
    public void getSleepData() {
        // The bulk data reads (sleep, step, daily, heart rate and blood oxygen) use 15000, where
        // settings use 4500 and activity data uses 30000.
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getSleepData",
                "action_error",
                "action_communication_timeout"
        ), 15000, () -> sendGetSleepData());
    }

    private void sendGetSleepData() {
        Am6Controller.getInstance().getSleepData(deviceMac);
    }

    /**
     * 获取运动数据
     */
    public void getStepData() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getStepData",
                "action_error",
                "action_communication_timeout"
        ), 15000, () -> sendGetStepData());
    }

    private void sendGetStepData() {
        Am6Controller.getInstance().getStepData(deviceMac);
    }

    /**
     * 获取日常数据
     */
    public void getDailyData() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getDailyData",
                "action_error",
                "action_communication_timeout"
        ), 15000, () -> sendGetDailyData());
    }

    private void sendGetDailyData() {
        Am6Controller.getInstance().getDailyData(deviceMac);
    }

    /**
     * 获取设备信息并校准时间
     *
     * @param adjustTime true 校准时间， false 不校准时间
     */
    public void getDeviceInfoAndSyncTime(boolean adjustTime) {
        // The result action name ends in SetTime even when adjustTime is false.
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getDeviceInfoAndSetTime",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetDeviceInfoAndSyncTime(adjustTime));
    }

    private void sendGetDeviceInfoAndSyncTime(boolean adjustTime) {
        Am6Controller.getInstance().getDeviceInfoAndSyncTime(deviceMac, adjustTime);
    }

    /**
     * 设置佩戴手
     *
     * @param wearHand 佩戴手，0 或 1
     */
    public void setWearHand(int wearHand) {
        // Same 0-or-1 rule as findDevice.
        if (wearHand != 0 && wearHand != 1) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setWearHand",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendSetWearHand(wearHand));
    }

    private void sendSetWearHand(int wearHand) {
        Am6Controller.getInstance().setWearHand(deviceMac, wearHand);
    }

    /**
     * 清除数据
     *
     * @param dataTpye 清除数据的类型
     */
    public void deleteData(int dataTpye) {
        // Any positive type passes; 0 and negative values are rejected before the cache sees them.
        if (dataTpye <= 0) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_deleteData",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendDeleteData(dataTpye));
    }

    private void sendDeleteData(int dataTpye) {
        Am6Controller.getInstance().deleteData(deviceMac, dataTpye);
    }

    private void sendSetSedentaryRemind(final int isOn, final int starTs, final int endTs) {
        Am6Controller.getInstance().setSedentaryRemind(deviceMac, isOn, starTs, endTs);
    }

    /**
     * 设置用户
     *
     * @param userId 用户ID
     * @param sex    用户性别，0 或 1
     * @param age    用户年龄
     * @param height 用户身高
     * @param weight 用户体重
     */
    public void setUserInfo(byte[] userId, int sex, int age, int height, float weight) {
        // Accepted values are a userId of exactly 16 bytes, age and height from 1 to 255, weight
        // above 0 and below 301, and sex 0 or 1. For example, age 256 or weight 301 is rejected,
        // while weight 300.5 passes.
        if (userId == null || userId.length != 16
                || age <= 0 || age >= 256
                || height <= 0 || height >= 256
                || weight <= 0 || weight >= 301
                || (sex != 0 && sex != 1)) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setUser",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendSetUserInfo(userId, sex, age, height, weight));
    }

    private void sendSetUserInfo(byte[] userId, int sex, int age, int height, float weight) {
        Am6Controller.getInstance().setUserInfo(deviceMac, userId, sex, age, height, weight);
    }

    /**
     * 设置闹钟列表
     *
     * @param alarmClockList 设置的闹钟
     */
    public void setAlarmClockList(Am6Command.AlarmClockInfo... alarmClockList) {
        // A null array passes validation and is forwarded as null; calling with no arguments gives
        // an empty array, which also passes.
        if (validateAlarmClockList(alarmClockList)) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "am6_action_setAlarmClockList",
                    "action_error",
                    "action_communication_timeout"
            ), 4500, () -> sendSetAlarmClockList(alarmClockList));
        } else {
            notifyActionError(1003, "InputParameterError");
        }
    }

    private void sendSetAlarmClockList(Am6Command.AlarmClockInfo... alarmClockList) {
        Am6Controller.getInstance().setAlarmClockList(deviceMac, alarmClockList);
    }

    /**
     * 获取心率数据
     */
    public void getHeartRateData() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getHeartRateData",
                "action_error",
                "action_communication_timeout"
        ), 15000, () -> sendGetHeartRateData());
    }

    private void sendGetHeartRateData() {
        Am6Controller.getInstance().getHeartRateData(deviceMac);
    }

    /**
     * 发送消息信息
     *
     * @param id         消息ID
     * @param msgTpye    消息类型
     * @param appType    消息应用类型
     * @param msgTitle   消息标题
     * @param msgContent 消息内容
     */
    public void notifyMessage(long id, int msgTpye, int appType, byte[] msgTitle, byte[] msgContent) {
        // Nulls are rejected first, so the length checks cannot throw. The limits are a title of
        // at most 128 bytes, content of at most 512 bytes, appType 0 to 19 and msgTpye 0 to 2.
        if (msgTitle == null
                || msgContent == null
                || msgTitle.length > 128
                || msgContent.length > 512
                || appType < 0
                || appType > 19
                || msgTpye < 0
                || msgTpye > 2) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        // Beyond the ranges, a message is sent only when its type is 0 or its app type is 1. For
        // example, msgTpye 2 with appType 5 fails here with 1003, while msgTpye 2 with appType 1
        // is queued.
        if (msgTpye == 0 || appType == 1) {
            commandCache.commandExecuteInsSet(Arrays.asList(
                    "am6_action_notifyMessage",
                    "action_error",
                    "action_communication_timeout"
            ), 4500, () -> sendNotifyMessage(id, msgTpye, appType, msgTitle, msgContent));
        } else {
            notifyActionError(1003, "InputParameterError");
        }
    }

    private void sendNotifyMessage(long id, int msgTpye, int appType, byte[] msgTitle, byte[] msgContent) {
        Am6Controller.getInstance().notifyMessage(deviceMac, id, msgTpye, appType, msgTitle, msgContent);
    }

    /**
     * 绑定用户失败
     */
    public void bindUserFail() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_bindUserFail",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendBindUserFail());
    }

    private void sendBindUserFail() {
        Am6Controller.getInstance().bindUserFail(deviceMac);
    }

    /**
     * 绑定用户成功
     *
     * @param userId 用户ID
     */
    public void bindUserSuccess(byte[] userId) {
        // The user ID must be exactly 16 bytes, the same length that setUserInfo and unBindUser
        // require.
        if (userId == null || userId.length != 16) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_bindUserSuccess",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendBindUserSuccess(userId));
    }

    private void sendBindUserSuccess(byte[] userId) {
        Am6Controller.getInstance().bindUserSuccess(deviceMac, userId);
    }

    /**
     * 提醒目标
     *
     * @param isOn        是否开启提醒
     * @param runningStep 跑步步数
     * @param walkingStep 走路步数
     */
    public void setTargetRemind(boolean isOn, int runningStep, int walkingStep) {
        // Both step counts must lie between 1 and 65534, so 65535 itself is rejected; isOn needs
        // no check because it is a boolean.
        if (runningStep <= 0 || runningStep >= 65535 || walkingStep <= 0 || walkingStep >= 65535) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setTargetReminder",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendSetTargetRemind(isOn, runningStep, walkingStep));
    }

    private void sendSetTargetRemind(boolean isOn, int runningStep, int walkingStep) {
        Am6Controller.getInstance().setTargetRemind(deviceMac, isOn, runningStep, walkingStep);
    }

    /**
     * 获取血氧数据
     */
    public void getBloodOxygenData() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getBloodOxygenData",
                "action_error",
                "action_communication_timeout"
        ), 15000, () -> sendGetBloodOxygenData());
    }

    private void sendGetBloodOxygenData() {
        Am6Controller.getInstance().getBloodOxygenData(deviceMac);
    }

    /**
     * 设置勿扰时间
     *
     * @param isOn    是否开启勿扰时间
     * @param startTs 勿扰开始时间
     * @param endTs   勿扰结束时间
     */
    public void setDoNotDisturbMode(int isOn, int startTs, int endTs) {
        // isOn must be 0 or 1 and both times 0 to 1439. Start and end are not compared with each
        // other, so a start later than the end is accepted.
        if ((isOn != 0 && isOn != 1) || startTs < 0 || startTs >= 1440 || endTs < 0 || endTs >= 1440) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setDoNotDisturb",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendSetDoNotDisturbMode(isOn, startTs, endTs));
    }

    private void sendSetDoNotDisturbMode(int isOn, int starTs, int endTs) {
        Am6Controller.getInstance().setDoNotDisturbMode(deviceMac, isOn, starTs, endTs);
    }

    /**
     * 校验闹钟是否合法
     *
     * @param alarmClockInfo 闹钟信息
     * @return true合法，false不合法
     */
    private boolean validateAlarmClockList(Am6Command.AlarmClockInfo[] alarmClockInfo) {
        // A null list counts as valid, so setAlarmClockList queues it.
        if (alarmClockInfo == null) {
            return true;
        }

        // The first bad entry fails the whole list: a time outside 0 to 1439, a missing week
        // array, or a week array whose length is not 7.
        for (Am6Command.AlarmClockInfo alarmClock : alarmClockInfo) {
            if (alarmClock.ts < 0 || alarmClock.ts >= 1440) {
                return false;
            }

            if (alarmClock.week == null) {
                return false;
            }

            if (alarmClock.week.length != 7) {
                return false;
            }
        }

        return true;
    }

    /**
     * 解绑用户
     *
     * @param userId 用户ID
     */
    public void unBindUser(byte[] userId) {
        if (userId == null || userId.length != 16) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_unbindUser",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendUnBindUser(userId));
    }

    private void sendUnBindUser(byte[] userId) {
        Am6Controller.getInstance().unBindUser(deviceMac, userId);
    }

    /**
     * 获取活动数据
     */
    public void getActivityData() {
        // Activity data gets the longest timeout in the class, 30000.
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getActivityData",
                "action_error",
                "action_communication_timeout"
        ), 30000, () -> sendGetActivityData());
    }

    private void sendGetActivityData() {
        Am6Controller.getInstance().getActivityData(deviceMac);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Bypasses the command cache, and no result action is awaited.
        Am6Controller.getInstance().disconnect(deviceMac);
    }

    /**
     * 通知错误信息
     *
     * @param error       错误类型
     * @param description 错误信息描述
     */
    private void notifyActionError(int error, String description) {
        // Builds for example {"error_num":1003,"description":"InputParameterError"} and delivers
        // it as action_error straight to insCallback, so a validation failure is reported at once
        // without the cache.
        JSONObject result = new JSONObject();
        try {
            result.put("error_num", error);
            result.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(deviceMac, "AM6"
                , "action_error", result.toString());
    }

    /**
     * 准备同步数据
     */
    public void readySyncData() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_readySyncData",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendReadySyncData());
    }

    private void sendReadySyncData() {
        Am6Controller.getInstance().readySyncData(deviceMac);
    }

    /**
     * 开始绑定
     */
    public void startBind() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_startBind",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendStartBind());
    }

    private void sendStartBind() {
        Am6Controller.getInstance().startBind(deviceMac);
    }

    /**
     * 获取闹钟列表
     */
    public void getAlarmClockList() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getAlarmClockList",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetAlarmClockList());
    }

    private void sendGetAlarmClockList() {
        Am6Controller.getInstance().getAlarmClockList(deviceMac);
    }

    /**
     * 获取佩戴手
     */
    public void getWearHand() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getWearHand",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetWearHand());
    }

    private void sendGetWearHand() {
        Am6Controller.getInstance().getWearHand(deviceMac);
    }

    /**
     * 获取勿扰模式
     */
    public void getDoNotDisturbMode() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getDoNotDisturb",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetDoNotDisturbMode());
    }

    private void sendGetDoNotDisturbMode() {
        Am6Controller.getInstance().getDoNotDisturbMode(deviceMac);
    }

    /**
     * 获取抬腕亮屏提醒
     */
    public void getRaiseToLightRemind() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getRaiseToLight",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetRaiseToLightRemind());
    }

    private void sendGetRaiseToLightRemind() {
        Am6Controller.getInstance().getRaiseToLightRemind(deviceMac);
    }

    /**
     * 设置抬腕亮屏提醒
     */
    public void setRaiseToLightRemind(int isOn, int starTs, int endTs) {
        if ((isOn != 0 && isOn != 1) || starTs < 0 || starTs >= 1440 || endTs < 0 || endTs >= 1440) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setRaiseToLight",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendRaiseToLightRemind(isOn, starTs, endTs));
    }

    /**
     * 获取久坐提醒
     */
    public void getSedentaryRemind() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getSedentaryReminder",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetSedentaryRemind());
    }

    private void sendGetSedentaryRemind() {
        Am6Controller.getInstance().getSedentaryRemind(deviceMac);
    }

    /**
     * 设置久坐提醒
     */
    public void setSedentaryRemind(int isOn, int starTs, int endTs) {
        // Same 0-or-1 and 0-to-1439 rules as setDoNotDisturbMode and setRaiseToLightRemind.
        if ((isOn != 0 && isOn != 1) || starTs < 0 || starTs >= 1440 || endTs < 0 || endTs >= 1440) {
            notifyActionError(1003, "InputParameterError");
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setSedentaryReminder",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendSetSedentaryRemind(isOn, starTs, endTs));
    }

    /**
     * 获取目标提醒
     */
    public void getTargetRemind() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getTargetReminder",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetTargetRemind());
    }

    private void sendGetTargetRemind() {
        Am6Controller.getInstance().getTargetRemind(deviceMac);
    }

    /**
     * 获取时间
     */
    public void getTime() {
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_getTime",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendGetTime());
    }

    private void sendGetTime() {
        Am6Controller.getInstance().getTime(deviceMac);
    }

    /**
     * 二维码信息解析
     *
     * @param qrCode 二维码信息
     * @return 二维码解析后的Mac地址
     */
    public static String parseQrCode(String qrCode) {
        Uri uri = Uri.parse(qrCode.toLowerCase());
        return uri.getQueryParameter("mac");
    }

    /**
     * 重启设备
     */
    public void rebootDevice() {
        // This request lists only action_error and action_communication_timeout as ending actions.
        commandCache.commandExecuteInsSet(Arrays.asList(
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendRebootDevice());
    }

    private void sendRebootDevice() {
        Am6Controller.getInstance().rebootDevice(deviceMac);
    }

    /**
     * 设置手机平台信息
     */
    public void setPhonePlatform() {
        // Takes no arguments; only the MAC is handed to Am6Controller.setPlatform.
        commandCache.commandExecuteInsSet(Arrays.asList(
                "am6_action_setPhonePlatform",
                "action_error",
                "action_communication_timeout"
        ), 4500, () -> sendSetPlatform());
    }

    private void sendSetPlatform() {
        Am6Controller.getInstance().setPlatform(deviceMac);
    }
    //endregion
}
