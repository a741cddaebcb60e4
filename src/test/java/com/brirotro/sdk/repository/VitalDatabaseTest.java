/*
 * Stores samples and devices in the Room database through the data and device DAOs, then reads
 * them back. The sample part checks counts overall and per device. It also checks that a repeated
 * device and time replaces a row, that queryOldestAll returns rows by ascending time across
 * devices, and that delete removes the given rows. The device part checks that a device's name,
 * and a BleConnectOptions extra nested in its extras, survive storage, and that deleting by id
 * empties the table. The database manager is initialized with the application context before
 * either DAO is built.
 */
package com.brirotro.sdk.repository;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.repository.local.database.IDataDAO;
import com.brirotro.sdk.repository.local.database.IDeviceDAO;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.repository.local.database.VitalDevice;
import com.brirotro.sdk.repository.local.database.room.DatabaseManager_Room;
import com.brirotro.sdk.repository.local.database.room.VitalDataDAORoom;
import com.brirotro.sdk.repository.local.database.room.VitalDeviceDAO_Room;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VitalDatabaseTest {

    /**
     * Only device id, model, time and heart rate are set.
     */
    private static VitalData sample(String deviceId, long time, int hr) {
        VitalData data = new VitalData();
        data.deviceID = deviceId;
        data.deviceModel = DeviceModel.VV330;
        data.setTime(time);
        data.putData(DataType.DataKey.hr, hr);
        return data;
    }

    @Test
    public void samplesAndDevicesAreStoredAndReadBackOldestFirst() {
        DatabaseManager_Room.getInstance().init(RuntimeEnvironment.getApplication());
        IDataDAO data = new VitalDataDAORoom(DatabaseManager_Room.getInstance().getDatabase());
        IDeviceDAO devices = new VitalDeviceDAO_Room(DatabaseManager_Room.getInstance().getDatabase());

        // The rows are inserted out of time order, so the oldest-first query has to sort them.
        data.insert(sample("patch-1", 3000, 72), sample("patch-1", 1000, 70), sample("patch-2", 2000, 90));
        // The same device and time again replaces the row.
        data.insert(sample("patch-1", 1000, 71));
        // Four inserts leave three rows, because the 1000 ms patch-1 row was replaced.
        assertEquals(3, data.getCount());
        assertEquals(2, data.getCount("patch-1"));
        List<VitalData> oldest = data.queryOldestAll(2);
        assertEquals(1000L, (long) oldest.get(0).getTime());
        // The replacement's heart rate of 71 is what comes back.
        assertEquals(71, (int) oldest.get(0).getHR());
        // The second oldest row is patch-2 at 2000 ms, so the query mixes devices.
        assertEquals("patch-2", oldest.get(1).getDeviceID());
        data.delete(oldest.toArray(new VitalData[0]));
        // Only the 3000 ms patch-1 row remains.
        assertEquals(1, data.getCount());

        VitalDevice device = new VitalDevice(new Device("patch-1", "VV330 patch", -60));
        BleConnectOptions options = new BleConnectOptions.Builder().build();
        options.putExtra("dataMode", 2);
        device.putExtra("options", options);
        devices.insert(device);
        VitalDevice stored = devices.query("patch-1").get(0);
        assertEquals("VV330 patch", stored.getDeviceName());
        // The cast to Number and intValue make the check hold whether the extra comes back as
        // Integer or as another numeric type.
        assertEquals(2, ((Number) ((BleConnectOptions) stored.getExtra("options")).getExtra("dataMode")).intValue());
        devices.delete("patch-1");
        assertEquals(0, devices.queryAll().size());
    }
}
