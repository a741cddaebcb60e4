/*
 * Tests how BarcodeDevice.fromBarcode turns a pipe-separated label "driver
 * ordinal|MAC|name[|serial]" into DeviceMetadata. The driver ordinal selects the manufacturer and
 * measure type, and a label of the wrong shape or with an unknown driver yields null.
 */
package com.brirotro.sdk.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;

import org.junit.Test;

public class BarcodeDeviceTest {

    @Test
    public void aScannedLabelBecomesTheDeviceToLink() {
        // The first field is the ordinal of a DriverInfo constant, written as a decimal number.
        int driverId = DriverInfo.EVERION.ordinal();
        DeviceMetadata md = BarcodeDevice.Companion.fromBarcode(driverId + "|C0:FF:EE:00:11:22|Everion 7|SN-0042");

        assertEquals("SN-0042", md.getSerial());
        assertEquals("C0:FF:EE:00:11:22", md.getMac());
        assertEquals("Everion 7", md.getName());
        assertEquals("Biofourmis", md.getManufacturer());
        assertEquals(DriverInfo.MeasureType.CONTINUOUS, md.getType());
    }

    @Test
    public void labelsOfThreeFieldsHaveNoSerialAndMalformedOnesGiveNothing() {
        DeviceMetadata md = BarcodeDevice.Companion.fromBarcode(DriverInfo.BP5.ordinal() + "|AA:BB|Cuff");
        // A three-field label gives an empty serial, not null.
        assertEquals("", md.getSerial());
        assertEquals(DriverInfo.MeasureType.SPORADIC, md.getType());

        // Two fields, five fields, a non-numeric driver and an ordinal with no DriverInfo constant
        // each give null.
        assertNull(BarcodeDevice.Companion.fromBarcode("5|AA:BB"));
        assertNull(BarcodeDevice.Companion.fromBarcode("5|AA:BB|Cuff|SN|extra"));
        assertNull(BarcodeDevice.Companion.fromBarcode("x|AA:BB|Cuff"));
        assertNull(BarcodeDevice.Companion.fromBarcode("999|AA:BB|Cuff"));
    }
}
