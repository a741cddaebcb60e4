/*
 * Round-trips a DeviceMetadata through DeviceBarcodeCodec's toDeviceJson and decodeBarcode, and
 * checks that text which doesn't decode to a device gives null.
 */
package com.brirotro.sdk.barcode3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import org.junit.Test;

public class DeviceBarcodeCodecTest {

    @Test
    public void deviceMetadataTravelsAsBase64JsonAndBadTextGivesNothing() {
        DeviceMetadata md = new DeviceMetadata("SN-0042", "C0:FF:EE:00:11:22", "Everion 7", "2.1", "Biofourmis", DriverInfo.MeasureType.CONTINUOUS);

        String json = DeviceBarcodeCodec.Companion.toDeviceJson(md);
        assertEquals(md, DeviceBarcodeCodec.Companion.decodeBarcode(json));

        // Text that decodeBarcode can't turn into DeviceMetadata yields null rather than throwing.
        assertNull(DeviceBarcodeCodec.Companion.decodeBarcode("bm90IGpzb24="));
    }
}
