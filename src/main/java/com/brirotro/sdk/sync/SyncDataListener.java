package com.brirotro.sdk.sync;

import com.brirotro.sdk.model.ActivityData;
import com.brirotro.sdk.model.AlarmRecord;
import com.brirotro.sdk.model.BloodPressureData;
import com.brirotro.sdk.model.BloodPressureItem;
import com.brirotro.sdk.model.Event2;
import com.brirotro.sdk.model.HeartRateData;
import com.brirotro.sdk.model.SampleRecord;
import com.brirotro.sdk.model.SleepItem;
import com.brirotro.sdk.model.SportItem;
import com.brirotro.sdk.record.RecordInfo;
import com.brirotro.sdk.record.RecordItem;

import java.util.List;

/**
 * There is one callback per synced data kind. Each delivers a header record with its list of
 * items, except activity data, which arrives as one object.
 */
public interface SyncDataListener {

    // ================ data record ================

    void onGetDataRecords(RecordInfo recordInfo, List<RecordItem> recordItemList);


    // ================ heart rate ================

    void onGetHeartRateData(HeartRateData heartRateData, List<Event2> eventList);


    // ================ blood pressure item ================

    void onGetBloodPressureData(BloodPressureData bloodPressureData, List<BloodPressureItem> bloodPressureItemList);


    // ================ sport ================

    void onGetSportData(AlarmRecord alarmRecord, List<SportItem> itemList);


    // ================ sleep ================

    void onGetSleepData(SampleRecord sleepRecord, List<SleepItem> itemList);


    // ================ activity ================

    void onGetActivityData(ActivityData activityData);
}
