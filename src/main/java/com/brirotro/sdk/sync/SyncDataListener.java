/*
 * Six callbacks, one per kind of synced data: data records, heart rate, blood pressure, sport,
 * sleep and activity. Five of them pass a header object together with its list of items. For
 * example, sleep comes as a SampleRecord with its SleepItems, and sport as an AlarmRecord with its
 * SportItems. Activity data comes as a single ActivityData object.
 */
package com.brirotro.sdk.sync;

import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.records.RecordItem;

import java.util.List;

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
