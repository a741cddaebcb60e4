/*
 * Static pass-through layer. Device state and settings come from the DeviceManager singleton, bind
 * state from BindManager, stored health records from the DaoManager singleton, and record infos
 * and items from RecordRepository. No method caches, checks or converts anything, so null results,
 * empty lists and exceptions come straight from the delegate. Each record entity follows one
 * pattern: a WhereCondition filter, a calendar date, an int start–end range, an index–size page
 * and an int id. Some entities add a page with a fixed size, and some lack one of these shapes.
 */
package com.brirotro.sdk.facade;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.database.DaoManager;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.MarkerRecord;
import com.brirotro.sdk.entity.IntervalRecord;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.EventRecord;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.entity.WaveRecord;
import com.brirotro.sdk.health3.BasicInfo;
import com.brirotro.sdk.health3.BloodPressureAdjustPara;
import com.brirotro.sdk.health3.DeviceInfo;
import com.brirotro.sdk.health3.FunctionTable;
import com.brirotro.sdk.health3.Goal;
import com.brirotro.sdk.health3.HandWearMode;
import com.brirotro.sdk.health3.HeartRateInterval;
import com.brirotro.sdk.health3.SettingsB;
import com.brirotro.sdk.health3.SettingsC;
import com.brirotro.sdk.health3.SettingsD;
import com.brirotro.sdk.health3.SettingsE;
import com.brirotro.sdk.health3.SettingsF;
import com.brirotro.sdk.health3.SettingsG;
import com.brirotro.sdk.health3.SettingsH;
import com.brirotro.sdk.health3.SettingsK;
import com.brirotro.sdk.health3.SettingsL;
import com.brirotro.sdk.health3.SettingsM;
import com.brirotro.sdk.health3.SettingsP;
import com.brirotro.sdk.health3.SettingsQ;
import com.brirotro.sdk.health3.UnitSetting;
import com.brirotro.sdk.health3.UpHandGesture;
import com.brirotro.sdk.health3.UserInfo;
import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.records.RecordItem;
import com.brirotro.sdk.records.RecordRepository;

import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

/**
 * 查询 / 转发门面（外部代理入口）
 *
 * <p>说明：
 * - 将上层调用统一转发到设备管理器或数据访问层。
 *
 */
public class SdkQuery {

    /**
     * Each getter looks up DeviceManager.getInstance() on every call, so it reads the manager's
     * current state. This class makes no copies; callers get whatever object the manager returns.
     */
    public static UpHandGesture getUpHandGesture() {
        return DeviceManager.getInstance().getUpHandGesture();
    }

    public static UserInfo getUserInfo() {
        return DeviceManager.getInstance().getUserInfo();
    }

    public static boolean isFlagSet() {
        return DeviceManager.getInstance().isFlagSet();
    }

    public static boolean isSettingEnabled() {
        return DeviceManager.getInstance().isSettingEnabled();
    }

    /**
     * isConnected and isBluetoothEnabled are separate manager queries; neither is derived from the
     * other here.
     */
    public static boolean isConnected() {
        return DeviceManager.getInstance().isConnected();
    }

    public static boolean isBluetoothEnabled() {
        return DeviceManager.getInstance().isBluetoothEnabled();
    }


    public static SettingsC getSettingsC() {
        return DeviceManager.getInstance().getSettingsC();
    }

    public static SettingsD getSettingsD() {
        return DeviceManager.getInstance().getSettingsD();
    }

    public static SettingsE getSettingsE() {
        return DeviceManager.getInstance().getSettingsE();
    }

    public static SettingsF getSettingsF() {
        return DeviceManager.getInstance().getSettingsF();
    }

    public static SettingsG getSettingsG() {
        return DeviceManager.getInstance().getSettingsG();
    }

    public static SettingsH getSettingsH() {
        return DeviceManager.getInstance().getSettingsH();
    }

    public static BasicInfo getBasicInfo() {
        return DeviceManager.getInstance().getBasicInfo();
    }

    public static BloodPressureAdjustPara getBloodPressureAdjustPara() {
        return DeviceManager.getInstance().getBloodPressureAdjustPara();
    }

    public static SettingsK getSettingsK() {
        return DeviceManager.getInstance().getSettingsK();
    }

    public static SettingsL getSettingsL() {
        return DeviceManager.getInstance().getSettingsL();
    }

    public static SettingsM getSettingsM() {
        return DeviceManager.getInstance().getSettingsM();
    }

    public static SettingsQ getSettingsQ() {
        return DeviceManager.getInstance().getSettingsQ();
    }

    /**
     * This returns the same type that SdkGuard.enqueueCommand accepts, so an allowed package can
     * read a table here and queue it there.
     */
    public static FunctionTable getFunctionTable() {
        return DeviceManager.getInstance().getFunctionTable();
    }

    public static UnitSetting getUnitSetting() {
        return DeviceManager.getInstance().getUnitSetting();
    }

    public static HeartRateInterval getHeartRateInterval() {
        return DeviceManager.getInstance().getHeartRateInterval();
    }

    public static SettingsB getSettingsB() {
        return DeviceManager.getInstance().getSettingsB();
    }

    /**
     * getBleDevice returns one BleBand and getDevices returns a list of DeviceInfo; they are
     * separate manager calls.
     */
    public static BleBand getBleDevice() {
        return DeviceManager.getInstance().getBleDevice();
    }

    public static List<DeviceInfo> getDevices() {
        return DeviceManager.getInstance().getDevices();
    }

    /**
     * Calls shutdown on DeviceManager only; SdkApp.initialized, BindManager and the stored tables
     * are left as they are.
     */
    public static void shutdownSdk() {
        DeviceManager.getInstance().shutdown();

    }

    public static Goal getGoal() {
        return DeviceManager.getInstance().getGoal();
    }

    public static HandWearMode getHandWearMode() {
        return DeviceManager.getInstance().getHandWearMode();
    }

    public static SettingsP getSettingsP() {
        return DeviceManager.getInstance().getSettingsP();
    }


    /**
     * Serial number and readiness come from BindManager, not DeviceManager; isSdkReady reads the
     * same value that SdkInitializer.sendStatus turns into 1 or 0.
     */
    public static String getSerialNumber() {
        return BindManager.getSerialNumber();
    }

    public static boolean isSdkReady() {
        return BindManager.isReady();
    }

    /**
     * Where queries hand the first condition and the varargs extras to the DAO unchanged, and
     * DaoManager decides how they combine. The signature requires at least one condition.
     */
    public static List<ActivityData> queryActivityDataWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryActivityDataWhere(cond, more);
    }

    /**
     * The date is passed as separate year, month and day ints with no range check; for activity
     * data the result is a list.
     */
    public static List<ActivityData> queryActivityDataByDate(int year, int month, int day) {
        return DaoManager.getInstance().getActivityData(year, month, day);
    }

    /**
     * start and end go to the DAO as they are, with no ordering check, so swapped bounds reach it
     * too.
     */
    public static List<ActivityData> queryActivityDataRange(int start, int end) {
        return DaoManager.getInstance().queryActivityDataRange(start, end);
    }

    /**
     * index and size are passed on unchanged, with no bounds or zero checks in this class.
     */
    public static List<ActivityData> queryActivityDataPage(int index, int size) {
        return DaoManager.getInstance().queryActivityDataPage(index, size);
    }

    /**
     * Lookup by id returns a list rather than one record.
     */
    public static List<ActivityData> queryActivityDataById(int id) {
        return DaoManager.getInstance().queryActivityDataById(id);
    }

    public static List<BloodPressureData> queryBloodPressureDataWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryBloodPressureDataWhere(cond, more);
    }

    /**
     * Date lookups for BloodPressureData, HeartRateData, MarkerRecord, AlarmRecord, SampleRecord,
     * EventRecord and RecordInfo return one object; the other entities return lists. The load or
     * query prefix does not tell which is which.
     */
    public static BloodPressureData loadBloodPressureDataByDate(int year, int month, int day) {
        return DaoManager.getInstance().getBloodPressureData(year, month, day);
    }

    /**
     * Range and page queries for blood pressure data return lists, even though the date lookup
     * returns one object.
     */
    public static List<BloodPressureData> queryBloodPressureDataRange(int start, int end) {
        return DaoManager.getInstance().queryBloodPressureDataRange(start, end);
    }

    public static List<BloodPressureData> queryBloodPressureDataPage(int index, int size) {
        return DaoManager.getInstance().queryBloodPressureDataPage(index, size);
    }

    public static List<BloodPressureData> queryBloodPressureDataById(int id) {
        return DaoManager.getInstance().queryBloodPressureDataById(id);
    }

    /**
     * BloodPressureItem has its own DAO methods, separate from BloodPressureData, but uses the
     * same five query shapes.
     */
    public static List<BloodPressureItem> queryBloodPressureItemWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryBloodPressureItemWhere(cond, more);
    }

    public static List<BloodPressureItem> queryBloodPressureItemByDate(int year, int month, int day) {
        return DaoManager.getInstance().getBloodPressureItem(year, month, day);
    }

    public static List<BloodPressureItem> queryBloodPressureItemRange(int start, int end) {
        return DaoManager.getInstance().queryBloodPressureItemRange(start, end);
    }

    public static List<BloodPressureItem> queryBloodPressureItemPage(int index, int size) {
        return DaoManager.getInstance().queryBloodPressureItemPage(index, size);
    }

    public static List<BloodPressureItem> queryBloodPressureItemById(int id) {
        return DaoManager.getInstance().queryBloodPressureItemById(id);
    }

    public static List<HeartRateData> queryHeartRateDataWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryHeartRateDataWhere(cond, more);
    }

    /**
     * One HeartRateData per date, as with blood pressure data.
     */
    public static HeartRateData loadHeartRateDataByDate(int year, int month, int day) {
        return DaoManager.getInstance().getHeartRateData(year, month, day);
    }

    public static List<HeartRateData> queryHeartRateDataRange(int start, int end) {
        return DaoManager.getInstance().queryHeartRateDataRange(start, end);
    }

    public static List<HeartRateData> queryHeartRateDataPage(int index, int size) {
        return DaoManager.getInstance().queryHeartRateDataPage(index, size);
    }

    public static List<HeartRateData> queryHeartRateDataById(int id) {
        return DaoManager.getInstance().queryHeartRateDataById(id);
    }

    /**
     * The public names say EventItem, but these calls go to DaoManager's Event queries and return
     * Event2 rows.
     */
    public static List<Event2> queryEventItemWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryEventWhere(cond, more);
    }

    public static List<Event2> queryEventItemByDate(int year, int month, int day) {
        return DaoManager.getInstance().getEvent(year, month, day);
    }

    public static List<Event2> queryEventItemRange(int start, int end) {
        return DaoManager.getInstance().queryEventRange(start, end);
    }

    public static List<Event2> queryEventItemPage(int index, int size) {
        return DaoManager.getInstance().queryEventPage(index, size);
    }

    public static List<Event2> queryEventItemById(int id) {
        return DaoManager.getInstance().queryEventById(id);
    }

    /**
     * DataItem methods read MarkerRecord rows through the MarkerRecord DAO queries.
     */
    public static List<MarkerRecord> queryDataItemWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryMarkerRecordWhere(cond, more);
    }

    public static MarkerRecord loadDataItemByDate(int year, int month, int day) {
        return DaoManager.getInstance().getMarkerRecord(year, month, day);
    }

    public static List<MarkerRecord> queryDataItemRange(int start, int end) {
        return DaoManager.getInstance().queryMarkerRecordRange(start, end);
    }

    /**
     * Passes a fixed page size of 0 to the DAO; DaoManager decides what a zero size returns.
     */
    public static List<MarkerRecord> queryDataItemPageDefault(int index) {
        return DaoManager.getInstance().queryMarkerRecordPage(index, 0);
    }

    public static List<MarkerRecord> queryDataItemPage(int index, int size) {
        return DaoManager.getInstance().queryMarkerRecordPage(index, size);
    }

    public static List<MarkerRecord> queryDataItemById(int id) {
        return DaoManager.getInstance().queryMarkerRecordById(id);
    }

    /**
     * WaveRecord has all five shapes plus the fixed-size page, and its date lookup returns a list.
     */
    public static List<WaveRecord> queryWaveRecordWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryWaveRecordWhere(cond, more);
    }

    public static List<WaveRecord> queryWaveRecordByDate(int year, int month, int day) {
        return DaoManager.getInstance().getWaveRecord(year, month, day);
    }

    public static List<WaveRecord> queryWaveRecordRange(int start, int end) {
        return DaoManager.getInstance().queryWaveRecordRange(start, end);
    }

    /**
     * Uses the same fixed size of 0 as queryDataItemPageDefault.
     */
    public static List<WaveRecord> queryWaveRecordPageDefault(int index) {
        return DaoManager.getInstance().queryWaveRecordPage(index, 0);
    }

    public static List<WaveRecord> queryWaveRecordPage(int index, int size) {
        return DaoManager.getInstance().queryWaveRecordPage(index, size);
    }

    public static List<WaveRecord> queryWaveRecordById(int id) {
        return DaoManager.getInstance().queryWaveRecordById(id);
    }

    public static List<SportItem> querySportItemWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().querySportItemWhere(cond, more);
    }

    /**
     * The name starts with load, like several single-result methods, but this returns a list of
     * SportItem.
     */
    public static List<SportItem> loadSportItemByDate(int year, int month, int day) {
        return DaoManager.getInstance().getSportItem(year, month, day);
    }

    public static List<SportItem> querySportItemRange(int start, int end) {
        return DaoManager.getInstance().querySportItemRange(start, end);
    }

    public static List<SportItem> querySportItemById(int id) {
        return DaoManager.getInstance().querySportItemById(id);
    }

    public static List<SportItem> querySportItemPage(int index, int size) {
        return DaoManager.getInstance().querySportItemPage(index, size);
    }

    /**
     * SleepItem has where, date, range and id lookups but no page method here.
     */
    public static List<SleepItem> querySleepItemWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().querySleepItemWhere(cond, more);
    }

    public static List<SleepItem> querySleepItemByDate(int year, int month, int day) {
        return DaoManager.getInstance().getSleepItem(year, month, day);
    }

    public static List<SleepItem> querySleepItemRange(int start, int end) {
        return DaoManager.getInstance().querySleepItemRange(start, end);
    }

    public static List<SleepItem> querySleepItemById(int id) {
        return DaoManager.getInstance().querySleepItemById(id);
    }

    public static List<AlarmRecord> queryAlarmRecordWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryAlarmRecordWhere(cond, more);
    }

    /**
     * One AlarmRecord per date.
     */
    public static AlarmRecord loadAlarmRecordByDate(int year, int month, int day) {
        return DaoManager.getInstance().getAlarmRecord(year, month, day);
    }

    public static List<AlarmRecord> queryAlarmRecordRange(int start, int end) {
        return DaoManager.getInstance().queryAlarmRecordRange(start, end);
    }

    /**
     * Uses the same fixed size of 0 as queryDataItemPageDefault.
     */
    public static List<AlarmRecord> queryAlarmRecordPageDefault(int index) {
        return DaoManager.getInstance().queryAlarmRecordPage(index, 0);
    }

    public static List<AlarmRecord> queryAlarmRecordPage(int index, int size) {
        return DaoManager.getInstance().queryAlarmRecordPage(index, size);
    }

    public static List<AlarmRecord> queryAlarmRecordById(int id) {
        return DaoManager.getInstance().queryAlarmRecordById(id);
    }

    /**
     * DetailRecord methods map to DaoManager's IntervalRecord queries, so the public name and the
     * entity differ.
     */
    public static List<IntervalRecord> queryDetailRecordWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryIntervalRecordWhere(cond, more);
    }

    public static List<IntervalRecord> queryDetailRecordByDate(int year, int month, int day) {
        return DaoManager.getInstance().getIntervalRecord(year, month, day);
    }

    public static List<IntervalRecord> queryDetailRecordRange(int start, int end) {
        return DaoManager.getInstance().queryIntervalRecordRange(start, end);
    }

    /**
     * Uses the same fixed size of 0 as queryDataItemPageDefault.
     */
    public static List<IntervalRecord> queryDetailRecordPageDefault(int index) {
        return DaoManager.getInstance().queryIntervalRecordPage(index, 0);
    }

    public static List<IntervalRecord> queryDetailRecordPage(int index, int size) {
        return DaoManager.getInstance().queryIntervalRecordPage(index, size);
    }

    public static List<IntervalRecord> queryDetailRecordById(int id) {
        return DaoManager.getInstance().queryIntervalRecordById(id);
    }

    /**
     * SampleRecord has no fixed-size page variant, and its date lookup returns one record.
     */
    public static List<SampleRecord> querySampleRecordWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().querySampleRecordWhere(cond, more);
    }

    public static SampleRecord loadSampleRecordByDate(int year, int month, int day) {
        return DaoManager.getInstance().getSampleRecord(year, month, day);
    }

    public static List<SampleRecord> querySampleRecordRange(int start, int end) {
        return DaoManager.getInstance().querySampleRecordRange(start, end);
    }

    public static List<SampleRecord> querySampleRecordPage(int index, int size) {
        return DaoManager.getInstance().querySampleRecordPage(index, size);
    }

    public static List<SampleRecord> querySampleRecordById(int id) {
        return DaoManager.getInstance().querySampleRecordById(id);
    }

    /**
     * Unlike Event2 above, EventRecord returns one object per date and has no page method here.
     */
    public static List<EventRecord> queryEventRecordWhere(WhereCondition cond, WhereCondition... more) {
        return DaoManager.getInstance().queryEventRecordWhere(cond, more);
    }

    public static EventRecord queryEventRecordByDate(int year, int month, int day) {
        return DaoManager.getInstance().getEventRecord(year, month, day);
    }

    public static List<EventRecord> queryEventRecordRange(int start, int end) {
        return DaoManager.getInstance().queryEventRecordRange(start, end);
    }

    public static List<EventRecord> queryEventRecordById(int id) {
        return DaoManager.getInstance().queryEventRecordById(id);
    }

    /**
     * Hard-coded value. It must be kept equal by hand to LibInfo.VERSION and
     * BuildConfig.VERSION_NAME, which repeat the literal.
     */
    public static String getVersionName() {
        return "1.39.0";
    }

    /**
     * RecordInfo and RecordItem go through static RecordRepository methods instead of a DaoManager
     * instance, so they skip the singleton lookup the other record queries use.
     */
    public static List<RecordInfo> getAllRecordInfos() {
        return RecordRepository.findAllInfos();
    }

    public static List<RecordInfo> queryRecordInfoWhere(WhereCondition cond, WhereCondition... more) {
        return RecordRepository.findInfos(cond, more);
    }

    /**
     * One RecordInfo per date, via RecordRepository.findInfo.
     */
    public static RecordInfo loadRecordInfoByDate(int year, int month, int day) {
        return RecordRepository.findInfo(year, month, day);
    }

    public static List<RecordInfo> queryRecordInfoRange(int start, int end) {
        return RecordRepository.findInfosInRange(start, end);
    }

    public static List<RecordInfo> queryRecordInfoById(int id) {
        return RecordRepository.findInfosById(id);
    }

    /**
     * index and size go to findInfosPage unchanged.
     */
    public static List<RecordInfo> queryRecordInfoPage(int index, int size) {
        return RecordRepository.findInfosPage(index, size);
    }

    /**
     * Takes only an index, without a size, unlike queryRecordInfoPage; RecordRepository decides
     * how the index selects rows.
     */
    public static List<RecordInfo> queryRecordInfoByIndex(int index) {
        return RecordRepository.findInfosByIndex(index);
    }

    public static List<RecordItem> queryRecordItemWhere(WhereCondition cond, WhereCondition... more) {
        return RecordRepository.findItems(cond, more);
    }

    /**
     * Item ids are long, while every other id parameter in this class is int, so only here can
     * values above Integer.MAX_VALUE be passed.
     */
    public static List<RecordItem> queryRecordItemById(long id) {
        return RecordRepository.findItemsById(id);
    }

    /**
     * Resets DaoManager's tables in one call, with no check or confirmation first;
     * RecordRepository is not called here.
     */
    public static void clearAll() {
        DaoManager.getInstance().resetTables();
    }





}
