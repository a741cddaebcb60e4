/*
 * Looks through the USB devices the system UsbManager currently lists for ones whose vendor and
 * product ids match fixed pairs. DiscoveryUtil calls the ECG lookup first and the second lookup
 * only when the first finds nothing. Both are static lookups that keep no state and read a fresh
 * device list on every call.
 */
package com.ellelor.communication.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class UsbDeviceFinder {

    // Returns the first attached USB device matching one of the known vendor/product ids.
    public static UsbDevice findHs5UsbDevice(Context context) {
        // Stays null when no attached device matches, which callers read as nothing found.
        UsbDevice outDevice = null;


        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // Iteration follows HashMap order, so if two matching devices are attached, the code does
        // not fix which one is returned.
        for (Map.Entry<String, UsbDevice> entrySet : deviceList.entrySet()) {

            int vendorId = entrySet.getValue().getVendorId();
            int productId = entrySet.getValue().getProductId();
            // Nine vendor/product pairs are accepted, each by plain equality on both ids; the
            // first match ends the loop.
            if (vendorId == 0x45e && productId == 0x2b0) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x403 && productId == 0x6001) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x403 && productId == 0x6014) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x403 && productId == 0x6010) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x403 && productId == 0x6011) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x403 && productId == 0x6015) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x584 && productId == 0xb020) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x67b && productId == 0x2303) {
                outDevice = entrySet.getValue();
                break;
            } else if (vendorId == 0x67b && productId == 0xb020) {
                outDevice = entrySet.getValue();
                break;
            }
        }
        return outDevice;
    }

    /**
     * Find ECG device in system.
     */
    public static UsbDevice findEcgUsbDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Unlike the lookup above, this one tolerates a missing UsbManager and returns null.
        if (null != usbManager) {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            if (!devices.isEmpty()) {
                UsbDevice device;
                for (Iterator<UsbDevice> iterator = devices.values().iterator(); iterator.hasNext(); ) {
                    // Only product id 4 together with vendor id 11824 counts; the first such
                    // device is returned at once.
                    device = iterator.next();
                    // the device like ecg.
                    if (device.getProductId() == 4 && device.getVendorId() == 11824) {
                        return device;
                    }
                }
            }
        }
        return null;
    }


}
