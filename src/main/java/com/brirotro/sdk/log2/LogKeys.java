/*
 * String constants shared by the logging code. They are key names written into a LogItem, plain
 * values stored under those keys, and Chinese labels for problem types, results, connect modes and
 * failure causes. FeedbackLog uses LOG_TYPE, FEEDBACK, FEEDBACK_TYPE and FEEDBACK_EXTRA to build a
 * feedback record. LogUploader uses LOG_EVENT_NAME as the tag for its local prints. The class
 * holds only constants and no state.
 */
package com.brirotro.sdk.log2;

public class LogKeys {
    /**
     * Chinese labels naming device problems, from a failed sync down to OTHER. They are plain
     * string values, so any code matching on them must compare the exact characters.
     */
    public static final String SYNC_FAILED = "同步失败";
    public static final String SPORT_DATA_ERROR = "运动数据错误";
    public static final String SLEEP_DATA_ERROR = "睡眠数据错误";
    public static final String HEART_RATE_DATA_ERROR = "心率数据错误";
    public static final String SPORT_MODE_ABNORMAL = "运动模式异常";
    public static final String ALARM_REMINDER_ABNORMAL = "闹钟提醒异常";
    public static final String WRIST_RAISE_ABNORMAL = "抬腕亮屏异常";
    public static final String CALL_REMINDER_ABNORMAL = "来电提醒异常";
    public static final String NOTIFICATION_REMINDER_ABNORMAL = "通知提醒异常";
    public static final String SMS_REMINDER_ABNORMAL = "短信提醒异常";
    public static final String CANNOT_CHARGE = "不能充电";
    public static final String CANNOT_POWER_ON = "不能开机";
    public static final String BATTERY_DRAINS_FAST = "耗电过快";
    public static final String SWIPE_NO_RESPONSE = "滑屏没有反应";
    public static final String BUTTON_NO_RESPONSE = "按键没有反应";
    public static final String VIBRATOR_NO_RESPONSE = "振动器没有反应";
    public static final String OTHER = "其他";

    /**
     * These are key names. SYNC_CONFIG, SYNC_HEALTH and SYNC_ACTIVITY hold the same strings as the
     * matching _EVENT constants further down, so a value written under either name compares equal
     * to the other.
     */
    public static final String SYNC_CONFIG = "sync_config";
    public static final String SYNC_HEALTH = "sync_health";
    public static final String SYNC_ACTIVITY = "sync_activity";
    public static final String PROTOCOL_STATUS = "protocol_status";//协议状态码
    public static final String PROTOCOL_CAUSE = "protocol_cause";//协议原因码
    public static final String DURATION = "duration";//时间间隔
    public static final String CONNECT_TIME = "connect_time";//连接时间
    public static final String CONNECT_TIME_SECTION = "connect_time_section";//连接时间
    public static final String CONNECT_TYPE = "connect_type";//连接方式，手动、自动
    public static final String EXTRA = "extra";
    public static final String DFU_TIME = "dfu_time"; //升级时间
    public static final String DEVICE_UNIQUE_ID = "device_unique_id";

    /**
     * COMPLETE_STATE is a key name, while the two STATE_ constants after it are plain values, not
     * keys.
     */
    public static final String COMPLETE_STATE = "complete_state";
    public static final String STATE_DOING = "doing";
    public static final String STATE_COMPLETE = "complete";

    // 反馈
    public static final String FEEDBACK_TYPE = "feedback_type";
    /**
     * FeedbackLog.buildFeedback stores the feedback type and extra under these two keys and sets
     * LOG_TYPE to FEEDBACK.
     */
    public static final String FEEDBACK_EXTRA = "feedback_extra";
    public static final String FEEDBACK = "feedback";

    /**
     * Result and connect-mode labels are Chinese text rather than codes.
     */
    public static final String RESULT_SUCCESS = "成功";
    public static final String RESULT_FAILED = "失败";

    public static final String AUTO_CONNECT = "系统自动连接";
    public static final String MANUAL_CONNECT = "用户手动连接";
    /**
     * The two notify-failure labels differ only in their -normal and -health suffix.
     */
    public static final String DISCOVER_SERVICES_FAILED = "发现服务失败";
    public static final String ENABLE_NOTIFY_FAILED_NORMAL = "开启通知失败-normal";
    public static final String ENABLE_NOTIFY_FAILED_HEALTH = "开启通知失败-health";

    /**
     * Tag that LogUploader passes to LogTool.logPrint for failed groups and for errors thrown
     * while posting.
     */
    public static final String LOG_EVENT_NAME = "LOG_EVENT";

    // 手机类型
    public static final String PHONE_TYPE = "phone_type";
    public static final String PHONE_VERSION = "phone_version";
    public static final String PHONE_NAME = "phone_name";
    public static final String PHONE_TIME_ZONE = "phone_time_zone";

    // 设备信息
    public static final String DEVICE_MAC_ADDRESS = "device_mac_address";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_VERSION = "device_version";
    public static final String DEVICE_NAME = "device_name";

    // APP
    public static final String APP_NAME = "app_name";

    // 集成类
    public static final String SDK_VERSION = "sdk_version";

    /**
     * Key whose value marks what kind of record a LogItem is. FeedbackLog sets it to FEEDBACK.
     */
    public static final String LOG_TYPE = "log_type";

    /**** 五大类  start ****/
    // 对象类
    public static final String STATE_INIT = "init";

    // 操作类
    public static final String CONNECT_ACTION = "connect_action";

    // 异常类
    public static final String CONNECT_FAILED_CAUSE = "connect_failed_cause";

    // 统计类
    public static final String STATE_BREAK = "break";
    public static final String ONLINE_TIME = "online_time";
    public static final String ONE_PERIOD_CONNECT_SUCCESS = "one_period_time_connect_success";

    // 事件类
    public static final String STATE_BIND = "bind";
    /**
     * STATE_BIND and STATE_UNBIND are values. The sync _EVENT constants repeat the key strings
     * declared near the top.
     */
    public static final String STATE_UNBIND = "unbind";
    public static final String SYNC_CONFIG_EVENT = "sync_config";
    public static final String SYNC_HEALTH_EVENT = "sync_health";
    public static final String SYNC_ACTIVITY_EVENT = "sync_activity";

    // DFU 升级
    public static final String STATE_DFU = "dfu";
    public static final String DFU_COMPLETE_PERCENT = "dfu_complete_percent";
    public static final String DFU_ERROR_OCCURRED = "dfu_error_occurred";
    /**** 五大类 end ****/


    // 连接失败名目
    public static final String GATT_ERROR = "GATT错误";
    /**
     * Connection-failure causes in Chinese, kept as plain values alongside the other labels.
     */
    public static final String RECONNECT_LIMIT_REACHED = "重连次数达到极限值,放弃连接";
    public static final String BOUND_DEVICE_NOT_FOUND = "未扫描到已绑定的设备";
    public static final String CONNECT_FAILED = "连接失败";
}
