/*
 * Sends raw readings through two DeviceHub handlers and checks the SampleData each delivers to a
 * data receiver registered on the hub: a Bluetooth SIG blood-pressure measurement arriving as a
 * characteristic change, and an oximeter vital packet passed straight to the C208S handler. Each
 * reading is taken from the result map's data entry and collected in readings.
 */
package com.brirotro.sdk.device7;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.common.ble.BleDeviceManager;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SigCuffAndOximeterTest {

    final List<SampleData> readings = new ArrayList<>();

    @Before
    public void startTheSdk() {
        VitalClient.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void unregisterTheAojReceiver() {
        com.brirotro.sdk.api.DeviceManager.getInstance().unregisterReceiver();
    }

    DeviceMaster master(String mac, DeviceModel model) {
        Device device = new Device(mac, model.name(), -50);
        device.setModel(model);
        // The receiver is registered before the handler is created, and it casts whatever sits
        // under data to SampleData.
        DeviceHub.getInstance().registerDataReceiver(device, (dev, result) -> readings.add((SampleData) result.get("data")));
        return DeviceHub.getInstance().getDeviceHandler(device);
    }

    @Test
    public void aCuffMeasurementWithOnlyTimestampAndPulseReachesTheAppListener() {
        DeviceMasterBleSigBP cuff = (DeviceMasterBleSigBP) master("AA:BB:CC:DD:EE:41", DeviceModel.BleSig_BP);
        cuff.enableBpIndications();

        CharacteristicChangedEvent event = new CharacteristicChangedEvent();
        event.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:41");
        event.characteristic = new BluetoothGattCharacteristic(DeviceMasterBleSigBP.BLOOD_PRESSURE_MEASUREMENT, 0, 0);
        // flags: timestamp and pulse; 120/80 mmHg, mean 93; 2023-11-05 08:15:00; pulse 71: 16 bytes
        event.data = new byte[]{0x06, 120, 0, 80, 0, 93, 0, (byte) 0xE7, 0x07, 11, 5, 8, 15, 0, 71, 0};
        // The event goes through the shared BleDeviceManager, which must route it to the cuff by
        // its address; the reading arrives before the call returns.
        BleDeviceManager.getInstance().onCharacteristicChanged(event);

        assertEquals(1, readings.size());
        // Each value is a little-endian 16-bit SFLOAT as the SIG profile defines: bytes 120 and 0
        // give mantissa 120 with exponent 0, so 120.0, and the pulse sits at bytes 14 and 15 after
        // the seven timestamp bytes.
        assertEquals(120f, (Float) readings.get(0).getData(BleSigBPConstants.DataKeys.sys), 0f);
        assertEquals(71f, (Float) readings.get(0).getData(BleSigBPConstants.DataKeys.heartRate), 0f);
    }

    @Test
    public void theOximetersPerfusionIndexTakesItsWholeTwelveBitMantissa() {
        DeviceMasterC208S oximeter = (DeviceMasterC208S) master("AA:BB:CC:DD:EE:42", DeviceModel.ChoiceMMed_C208S);

        // flags 0x1C, SpO2 98, PR 71, status bytes, PI mantissa 0x096 = 150 with exponent -1
        oximeter.parseVitalPacket(new byte[]{0x1C, 98, 0, 71, 0, 0, 0, 0, 0, 0, (byte) 0x96, (byte) 0xF0});

        // Read little-endian, the last two bytes form 0xF096: the top nibble F is exponent -1 and
        // the lower twelve bits 0x096 are 150, giving 15.0; taking only the low byte as signed
        // would give -106.
        assertEquals(15.0, (Double) readings.get(0).getData(CheckmeO2Constants.DataKeys.pi), 1e-9);
    }
}
