package com.brirotro.sdk.device.sig;

import com.brirotro.sdk.Callback;

/**
 * The reads and Record Access Control Point commands of a Bluetooth SIG glucose meter.
 */
public interface IRecordAccessController {

    void readDeviceInfo(Callback callback);

    void readCurrentTime(Callback callback);

    void readBatteryLevel(Callback callback);

    void getNewRecords(Callback callback);

    void getAllRecords(Callback callback);

    void deleteAllRecords(Callback callback);

    void getFirstRecord(Callback callback);

    void getLastRecord(Callback callback);
}
