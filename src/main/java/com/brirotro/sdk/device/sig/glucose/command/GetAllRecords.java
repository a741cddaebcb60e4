/*
 * Supplies the record access control point request for all stored records;
 * BaseGlucoseRecordsCommand parses the resulting notifications, reports them and raises the stored
 * latest sequence number.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.Device;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;

import java.util.UUID;

public class GetAllRecords extends BaseGlucoseRecordsCommand {

    private static final String TAG = "GetAllRecords";

    public GetAllRecords(Device device, UUID service, UUID reportCharacteristic,
                         Callback callback) {
        super(device, service, reportCharacteristic, callback);
    }
    @Override
    public byte[] getRequestData() {
        return RecordAccessControlPointData.reportAllStoredRecords().getValue();
    }
}
