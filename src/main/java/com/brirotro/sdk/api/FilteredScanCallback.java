/*
 * Wraps an app SearchCallback so scan results reach it only when their device type code is in the
 * filter's type list, checked with DeviceManager.containsCode; other SearchCallback events are not
 * forwarded.
 */
package com.brirotro.sdk.api;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.ScanFilter2;

public class FilteredScanCallback extends SearchCallback {

    public final ScanFilter2 filter;
    public final SearchCallback callback;
    public final DeviceManager manager;

    public FilteredScanCallback(DeviceManager manager,ScanFilter2 filter, SearchCallback callback) {
        this.manager = manager;
        this.filter = filter;
        this.callback = callback;
    }

    @Override
    public void onDeviceFound(BTDeviceInfo devInfo) {
        if (devInfo != null && manager.containsCode(filter.getDeviceTypes(), devInfo.getDeviceType())) {
            this.callback.onDeviceFound(devInfo);
        }
    }
}
