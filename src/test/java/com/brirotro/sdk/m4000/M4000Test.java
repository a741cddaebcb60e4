/*
 * Tests the M4000 spirometer device, its frame parsing and its scanner. frame wraps an ASCII body
 * between start and end bytes and appends an XOR checksum, and peripheral builds the same BLE
 * peripheral for each test. The device parses results fed to onDataReceived into spirometry
 * parameters. The scanner test checks that a connected peripheral is reported to the discovery
 * listener together with the driver registered on the scanner.
 */
package com.brirotro.sdk.m4000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;

import com.brirotro.sdk.ble2.BleDeviceImpl;
import com.brirotro.sdk.ble2.DiscoveredDevice;
import com.brirotro.sdk.scanner.DiscoveryListener;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class M4000Test {

    private static BleDeviceImpl peripheral() {
        return new BleDeviceImpl(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                RuntimeEnvironment.getApplication(), new DiscoveredDevice("M4000", -60));
    }

    private static byte[] frame(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x02 opens and 0x03 closes the frame; the checksum byte is the XOR of every byte before
        // it, the start and end bytes included.
        out.write(0x02);
        out.writeBytes(body.getBytes(StandardCharsets.US_ASCII));
        out.write(0x03);
        int xor = 0;
        for (byte b : out.toByteArray()) xor ^= b;
        out.write(xor);
        return out.toByteArray();
    }

    @Test
    public void aResultSplitAcrossPacketsBecomesTheSpirometryParameters() {
        M4000Device dev = new M4000Device(peripheral());
        dev.setInfo(DriverInfo.M4000);
        // The serial is the peripheral's MAC address without colons.
        assertEquals("001122334455", dev.getSerial());

        byte[] result = frame("GVDI0;410;2.1;2.9;3.4;85;3.1;3.0;450;97;91");
        // The first 10 bytes stop inside the first field, after the start byte and "GVDI0;410", so
        // no value may be reported until the tail completes the frame.
        byte[] head = java.util.Arrays.copyOfRange(result, 0, 10);
        byte[] tail = java.util.Arrays.copyOfRange(result, 10, result.length);
        dev.onDataReceived(null, head);
        assertNull(dev.getParams().get(ParamName.PEF));
        dev.onDataReceived(null, tail);

        // PEF is the first value after GVDI0, FEV1 the third and PEF_PERC the last.
        assertEquals(410, dev.getParams().get(ParamName.PEF).getValue());
        assertEquals(2.9f, dev.getParams().get(ParamName.FEV1).getValue());
        assertEquals(91, dev.getParams().get(ParamName.PEF_PERC).getValue());
        assertEquals(DriverInfo.M4000.getSource(), dev.getParams().get(ParamName.PEF).getSource());
    }

    @Test
    public void aFrameWithAWrongChecksumOrAnInvalidResultGivesNoValues() {
        M4000Device dev = new M4000Device(peripheral());
        dev.setInfo(DriverInfo.M4000);
        byte[] bad = frame("GVDI0;410;2.1;2.9;3.4;85;3.1;3.0;450;97;91");
        // Flipping the lowest bit of the checksum makes the frame fail its check.
        bad[bad.length - 1] ^= 0x01;
        dev.onDataReceived(null, bad);
        // A valid checksum with GVDI1 instead of GVDI0 is also not taken as a result.
        dev.onDataReceived(null, frame("GVDI1;410;2.1;2.9;3.4;85;3.1;3.0;450;97;91"));

        assertNull(dev.getParams().get(ParamName.PEF));
    }

    @Test
    public void theScannerHandsAFoundPeripheralToItsDriver() {
        List<Device> found = new ArrayList<>();
        List<Driver> drivers = new ArrayList<>();
        DiscoveryListener discovery = new DiscoveryListener() {
            @Override
            public void onDeviceFound(Driver driver, Device device) {
                drivers.add(driver);
                found.add(device);
            }
        };
        M4000Driver driver = new M4000Driver(RuntimeEnvironment.getApplication(),
                (IDeviceListener) Proxy.newProxyInstance(IDeviceListener.class.getClassLoader(),
                        new Class<?>[]{IDeviceListener.class}, (proxy, method, args) -> null));
        M4000Scanner scanner = new M4000Scanner(RuntimeEnvironment.getApplication(), discovery);
        scanner.addDriver(driver);

        // Connecting is enough for the scanner to report the peripheral, and the driver passed
        // along is the very one that was added.
        scanner.onConnected(peripheral());

        assertSame(driver, drivers.get(0));
        assertEquals("001122334455", found.get(0).getSerial());
        assertEquals(DriverInfo.M4000, found.get(0).getInfo());
    }
}
