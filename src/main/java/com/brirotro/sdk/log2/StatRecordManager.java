/*
 * Keeps failed log groups so they can be sent again. addRecord saves a group through
 * FailLogManager, keyed by its time. reload rebuilds the in-memory records list from storage and
 * passes each entry back to LogUploader. removeRecord drops matching entries from both the list
 * and storage. The time, written as a decimal string, is the only key that links a LogGroup to its
 * stored FailLogInfo, and entries with time 0 or an empty time are skipped.
 */
package com.brirotro.sdk.log2;

import android.text.TextUtils;

import com.brirotro.sdk.faillog.FailLogDetail;
import com.brirotro.sdk.faillog.FailLogInfo;
import com.brirotro.sdk.faillog.FailLogManager;
import com.brirotro.sdk.logmodel.LogGroup;

import java.util.ArrayList;
import java.util.List;

public class StatRecordManager {

    /**
     * Holds the stored entries as of the last reload; addRecord writes only to storage, so
     * removeRecord finds a new entry only after a reload.
     */
    public static List<FailLogInfo> records = new ArrayList<>();

    public static void reload() {
        records.clear();
        List<FailLogInfo> list = FailLogManager.getInstance().getAllFailLogs();
        for (FailLogInfo failLogInfo : list) {
            if (failLogInfo != null && !TextUtils.isEmpty(failLogInfo.getTime())) {
                records.add(failLogInfo);

                FailLogDetail logGroup = new FailLogDetail();
                logGroup.setDetail(failLogInfo.getDetail());
                // The stored time string is parsed back to a long; a non-numeric string throws
                // NumberFormatException, which ends the loop.
                logGroup.setTime(Long.parseLong(failLogInfo.getTime()));
                LogUploader.uploadLogGroup(logGroup);
            }
        }
    }

    public static void addRecord(LogGroup baseLogInfo) {
        if (baseLogInfo == null) {
            return;
        }

        if (baseLogInfo.getTime() == 0) {
            return;
        }

        FailLogInfo failLogInfo = new FailLogInfo();
        // Example: time 12345 is stored as "12345", the same string removeRecord builds for its
        // comparison.
        failLogInfo.setTime("" + baseLogInfo.getTime());
        failLogInfo.setDetail(baseLogInfo.getDetail());
        FailLogManager.getInstance().saveFailLog(failLogInfo);
    }

    public static void removeRecord(LogGroup baseLogInfo) {
        if (baseLogInfo == null) {
            return;
        }

        if (baseLogInfo.getTime() == 0) {
            return;
        }

        // Loops over a copy so that records.remove inside the loop cannot cause
        // ConcurrentModificationException; every entry with an equal time is removed.
        List<FailLogInfo> list = new ArrayList<>();
        list.addAll(records);

        for (FailLogInfo failLogInfo : list) {
            if (failLogInfo != null && !TextUtils.isEmpty(failLogInfo.getTime())) {
                if (failLogInfo.getTime().equals("" + baseLogInfo.getTime())) {
                    records.remove(failLogInfo);
                    FailLogManager.getInstance().deleteFailLog(failLogInfo.getTime());
                }
            }
        }
    }
}
