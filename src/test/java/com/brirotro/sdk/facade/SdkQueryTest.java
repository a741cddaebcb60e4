/*
 * Checks that SdkQuery reads only the data of the bound watch. Before each test, the watch's MAC
 * address is set on the current device's config, and it is cleared after. DaoManager.instance is
 * cleared so getInstance builds a new manager. Rows are inserted directly and read back through
 * SdkQuery, and then the MAC is changed to show that another watch sees none of them. The second
 * test sends the function table through Band, which feeds packets to Tracker.
 */
package com.brirotro.sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.database.DaoManager;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.HeartRateDataDao;
import com.brirotro.sdk.records.RecordInfo;
import com.brirotro.sdk.sync.ActivityFeatureChecker;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkQueryTest {

    @Before
    public void boundWatchAndFreshDatabase() {
        SdkApp.setApplication(RuntimeEnvironment.getApplication());
        DaoManager.instance = null;
        // The test expects this MAC to scope every query below, so changing it hides the rows
        // stored under it.
        DeviceManager.getCurrentDevice().getConfig().macAddress = "AA:BB:00:11:22:33";
    }

    @After
    public void noBoundWatch() {
        DeviceManager.getCurrentDevice().getConfig().macAddress = null;
    }

    private static RecordInfo recordAt(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included. Months are zero-based, so
        // recordAt(2026, 3, 14, 23) is 14 March 2026 at 23:00:00.000 local time.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        RecordInfo info = new RecordInfo();
        // Each record is stamped with the active bind id, which the test expects the date lookup
        // to filter by.
        info.setUserId(DaoManager.getInstance().getActiveBindId());
        info.setDate(calendar.getTime());
        return info;
    }

    @Test
    public void theBoundWatchsStoredDataIsReadBack() {
        HeartRateData data = new HeartRateData();
        data.setDataType(4);
        DaoManager.getInstance().insertHeartRateData(data);
        assertEquals(1, SdkQuery.queryHeartRateDataWhere(HeartRateDataDao.Properties.DataType.eq(4)).size());

        RecordInfo evening = recordAt(2026, 3, 14, 23);
        // The midnight record of the 15th is inserted first, one hour after the evening record.
        // The lookup for (2026, 3, 14), whose month is one-based, is expected to return the 23:00
        // row and not that midnight.
        DaoManager.getInstance().getDaoSession().insert(recordAt(2026, 3, 15, 0));
        DaoManager.getInstance().getDaoSession().insert(evening);
        assertEquals(evening.getId(), SdkQuery.loadRecordInfoByDate(2026, 3, 14).getId());

        // Under another MAC, the heart-rate query is expected to return empty and the date lookup
        // to return null.
        DeviceManager.getCurrentDevice().getConfig().macAddress = "AA:BB:00:11:22:44";
        assertTrue(SdkQuery.queryHeartRateDataWhere(HeartRateDataDao.Properties.DataType.eq(4)).isEmpty());
        assertNull(SdkQuery.loadRecordInfoByDate(2026, 3, 14));
    }

    @Test
    public void activityCountsOnlyWhenTheWatchsFunctionTableSaysSo() {
        // With no function table, activity is reported as disabled.
        DeviceManager.getInstance().functionTable = null;
        assertFalse(ActivityFeatureChecker.isActivityEnabled());

        Band.start();
        // The 24-byte JSON answer to code 205 goes out as 15 bytes in the first packet and 9 in
        // the second, after which the feature reads as enabled.
        Band.data(205, "{\"activityEnabled\":true}");
        assertTrue(ActivityFeatureChecker.isActivityEnabled());
    }
}
