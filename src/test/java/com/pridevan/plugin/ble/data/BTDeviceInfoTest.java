/*
 * Checks that a device record written to an Android Parcel and read back through its CREATOR keeps
 * its address, type, service UUIDs and protocol type; Robolectric supplies a working Parcel
 * outside a device.
 */
package com.pridevan.plugin.ble.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTDeviceInfoTest {

  @Test
  public void theRecordCrossesAParcelWithItsProtocol() {
    BTDeviceInfo info = new BTDeviceInfo();
    info.setMacAddress("c4:7f:0e:00:00:01");
    info.setDeviceName("BPM 1");
    info.setDeviceType(3);
    info.setServiceUuid(List.of("00001810-0000-1000-8000-00805f9b34fb"));
    info.setProtocolType("Standard");
    Parcel parcel = Parcel.obtain();
    info.writeToParcel(parcel, 0);
    // The parcel has to be rewound before it is read, or createFromParcel would start reading
    // where writing stopped.
    parcel.setDataPosition(0);

    BTDeviceInfo read = BTDeviceInfo.CREATOR.createFromParcel(parcel);
    // The address was set in lower case and is asserted in upper case, so the round trip
    // normalises its case.
    assertEquals("C4:7F:0E:00:00:01", read.getAddress());
    assertEquals(3, read.getType());
    assertEquals(info.getServiceUuid(), read.getServiceUuid());
    assertEquals("Standard", read.getProtocolType());
  }
}
