/*
 * Tests AojBpDeviceMaster, the handler DeviceHub returns for an AOJ_BP cuff. The first test feeds
 * a raw measurement record to onDataUpdate and checks the SampleData delivered to the listener
 * registered with VitalClient. The second puts a connected DeviceConnection into GattClientManager
 * and checks that syncStatus goes out through PushManager. The third keeps the command handler
 * busy with a history read, queues a status query behind it, and checks that destroying the
 * handler cancels the queued call. Every test initialises VitalClient first, and the @After
 * unregisters the receiver that init registered.
 */
package com.brirotro.sdk.command4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.ble.handler.GattClientManager;
import com.brirotro.sdk.ble.handler.PushManager;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.gatt2.ConnectMode;
import com.brirotro.sdk.gatt2.ConnectionState;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.protocol4.MeasurementData;
import com.pridevan.plugin.ble.data.BTDeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AojBpDeviceMasterTest {

    @After
    public void unregisterTheAojReceiver() {
        // VitalClient.init registered the AOJ device manager's Bluetooth receiver
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    @Test
    public void aBloodPressureReadingOfTheCuffReachesTheAppListener() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device cuff = new Device("AA:BB:CC:DD:EE:05", "BP_AOJ-30B", -50);
        cuff.setModel(DeviceModel.AOJ_BP);
        List<SampleData> readings = new ArrayList<>();
        VitalClient.getInstance().registerDataReceiver(cuff, new DataReceiveListener() {
            @Override
            public void onReceiveData(Device device, Map<String, Object> result) {
                // Only SampleData under "data" counts as a reading; other results are ignored.
                if (result != null && result.get("data") instanceof SampleData) {
                    readings.add((SampleData) result.get("data"));
                }
            }
        });

        // type, systolic 128, diastolic 82, pulse 71, status (user 2, irregular pulse), 2023-11-05 08:15:00
        byte[] record = {1, (byte) 128, 82, 71, 0x21, 0x07, (byte) 0xE7, 11, 5, 8, 15, 0};
        ((AojBpDeviceMaster) DeviceHub.getInstance().getDeviceHandler(cuff))
                .onDataUpdate(new MeasurementData(record));

        // One record gives exactly one reading. Status 0x21 carries user 2 in its high nibble,
        // hence userId 2, and 0x07, 0xE7 is the year 2023 written high byte first.
        assertEquals(1, readings.size());
        SampleData reading = readings.get(0);
        assertEquals(Integer.valueOf(128), reading.getData(BleSigBPConstants.DataKeys.sys));
        assertEquals(Integer.valueOf(82), reading.getData(BleSigBPConstants.DataKeys.dia));
        assertEquals(Integer.valueOf(71), reading.getData(BleSigBPConstants.DataKeys.heartRate));
        assertEquals(Integer.valueOf(2), reading.getData(BleSigBPConstants.DataKeys.userId));
    }

    @Test
    public void aStatusSyncIsPushedToTheConnectedCuff() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device cuff = new Device("AA:BB:CC:DD:EE:06", "BP_AOJ-30B", -50);
        cuff.setModel(DeviceModel.AOJ_BP);
        BTDeviceInfo info = new BTDeviceInfo();
        // The connection is looked up by this MAC, stored below without colons.
        info.setMacAddress(cuff.getId());
        // the cuff's connection, as the sync service leaves it once connected
        DeviceConnection connection = new DeviceConnection(RuntimeEnvironment.getApplication(), info, ConnectMode.Sync);
        // The state is set directly to ConnectSuccess, so syncStatus finds a connected cuff
        // without any real link.
        connection.connectionState = ConnectionState.ConnectSuccess;
        GattClientManager.getInstance().clients.put("AABBCCDDEE06", connection);

        ((AojBpDeviceMaster) DeviceHub.getInstance().getDeviceHandler(cuff)).syncStatus();

        // the setting went out through the push manager, which now listens for the cuff's reply
        assertSame(PushManager.getInstance(), connection.listener);
        // Quits the connection's handler thread so it doesn't outlive the test.
        connection.handlerThread.quit();
    }

    @Test
    public void aCallStillQueuedWhenTheDispatcherIsDestroyedIsCancelled() throws InterruptedException {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
        Device cuff = new Device("AA:BB:CC:DD:EE:07", "BP_AOJ-30B", -50);
        cuff.setModel(DeviceModel.AOJ_BP);
        AojBpDeviceMaster master = (AojBpDeviceMaster) DeviceHub.getInstance().getDeviceHandler(cuff);
        // a history read runs, so the status query waits in the queue
        Command reading = new Command(cuff, master.buildCommand(5011, 5_000), new Callback() {
        });
        // The history read gets the master's handler as dispatcher and is started.
        reading.setDispatcher(master.commandHandler);
        reading.notifyStart();
        // Made the current call, so the handler counts as busy and the status query has to wait in
        // the queue.
        master.commandHandler.currentCall = reading;
        List<String> outcomes = new ArrayList<>();
        master.queryStatus(new Callback() {
            @Override
            public void onCancel() {
                outcomes.add("cancel");
            }
        });

        // Destroys the handler while the status query is still queued.
        master.commandHandler.destroy();
        // Waits up to about 5 s, idling the main looper each round, because the cancel may be
        // reported from another thread.
        for (int i = 0; i < 50 && outcomes.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("cancel"), outcomes);
    }
}
