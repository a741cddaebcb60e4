/*
 * Runs DaoManager on Robolectric's SQLite. Rows are scoped by a bind id taken from the current
 * device's address. "AA:BB:00:11:22:33" gives 112233, "AA:BB:00:11:22:44" a different id, and an
 * address with no digits gives -1. Other tests check that a repeated key replaces the row and that
 * a version 1 database upgrades to version 3 with the later tables.
 */
package com.brirotro.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.timeout.AppExecutor;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    private Context context;

    @Before
    public void openFreshDatabase() {
        context = RuntimeEnvironment.getApplication();
        AppExecutor.init(context);
        // Clearing the singleton makes getInstance build a new manager for each test.
        DaoManager.instance = null;
        DeviceManager.getCurrentDevice().getConfig().macAddress = "AA:BB:00:11:22:33";
    }

    /**
     * dataType, packetSize and byteIndex are the key that getHeartRateData looks rows up by.
     */
    private static HeartRateData packet(int dataType, int packetSize, int byteIndex) {
        HeartRateData data = new HeartRateData();
        data.setDataType(dataType);
        data.setPacketSize(packetSize);
        data.setByteIndex(byteIndex);
        data.setTime(new Date(1_700_000_000_000L));
        return data;
    }

    @Test
    public void storedPacketsAreReadBackOnlyForTheBoundDevice() {
        DaoManager manager = DaoManager.getInstance();
        assertEquals(112233L, manager.getActiveBindId());

        manager.insertHeartRateData(packet(1, 20, 3));
        HeartRateData stored = manager.getHeartRateData(1, 20, 3);
        assertNotNull(stored);
        // Insert stamps the row with the active bind id.
        assertEquals(112233L, stored.getCardId());
        assertEquals(1_700_000_000_000L, stored.getTime().getTime());

        // The address changes on the same manager and the row disappears, so the scope is read at
        // query time.
        DeviceManager.getCurrentDevice().getConfig().macAddress = "AA:BB:00:11:22:44";
        assertNull(manager.getHeartRateData(1, 20, 3));
    }

    @Test
    public void anAddressWithoutDigitsScopesToMinusOne() {
        DeviceManager.getCurrentDevice().getConfig().macAddress = "AA:BB:CC:DD:EE:FF";
        assertEquals(-1L, DaoManager.getInstance().getActiveBindId());
    }

    @Test
    public void insertingTheSameKeyTwiceReplacesTheStoredRow() {
        DaoManager manager = DaoManager.getInstance();
        manager.insertHeartRateData(packet(2, 20, 7));
        HeartRateData second = packet(2, 20, 7);
        second.setTime(new Date(5_000L));
        // Same key with time 5000: the stored row now carries 5000.
        manager.insertHeartRateData(second);
        assertEquals(5_000L, manager.getHeartRateData(2, 20, 7).getTime().getTime());

        ActivityData activity = new ActivityData();
        activity.setCategory(1);
        activity.setLevel(2);
        manager.insertActivityData(activity);
        ActivityData again = new ActivityData();
        again.setCategory(1);
        again.setLevel(2);
        again.setTimestamp(new Date(9_000L));
        // Same category and level as the first activity; the lookup returns the later timestamp.
        manager.insertActivityData(again);
        // loadSummary reads a unique row: a duplicate would throw here.
        assertEquals(9_000L, manager.queryActivityDataByFields(1, 0, 0, 0, 2, 0).getTimestamp().getTime());
    }

    @Test
    public void upgradingFromVersionOneAddsTheLaterTables() {
        // A database with no tables, marked version 1, so opening it through the helper has to
        // upgrade from 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        old.setVersion(1);
        old.close();

        // getWritableDatabase runs the upgrade before returning.
        SQLiteDatabase db = new DaoManager.DatabaseHelper(context, "old.db", null).getWritableDatabase();
        for (String table : new String[]{"DEVICE_ENTITY", "LOG_ENTITY", "EVENT_RECORD", "WAVE_RECORD", "DEVICE_RECORD", "CONFIG_RECORD"}) {
            // Each table must appear by name in sqlite_master.
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{table})) {
                assertTrue(table, cursor.moveToFirst());
            }
        }
        assertEquals(3, db.getVersion());
        db.close();
    }
}
