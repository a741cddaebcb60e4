/*
 * Supplies the record access control point request for only the first stored record;
 * BaseGlucoseRecordsCommand parses the notification and reports it in its completion list.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.Device;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;

import java.util.UUID;

public class GetFirstRecords extends BaseGlucoseRecordsCommand {

    private static final String TAG = "GetAllRecords";

    public GetFirstRecords(Device device, UUID service, UUID reportCharacteristic,
                         Callback callback) {
        super(device, service, reportCharacteristic, callback);
    }
    @Override
    public byte[] getRequestData() {
        return RecordAccessControlPointData.reportFirstStoredRecord().getValue();
    }
}
