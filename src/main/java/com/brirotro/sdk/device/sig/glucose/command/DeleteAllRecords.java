/*
 * Supplies the record access control point request that deletes every stored record; notification
 * parsing and result reporting come from BaseGlucoseRecordsCommand, which reports an empty list
 * when no records arrive.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.Device;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;

import java.util.UUID;

public class DeleteAllRecords extends BaseGlucoseRecordsCommand {

    private static final String TAG = "GetAllRecords";

    public DeleteAllRecords(Device device, UUID service, UUID reportCharacteristic,
                         Callback callback) {
        super(device, service, reportCharacteristic, callback);
    }
    @Override
    public byte[] getRequestData() {
        return RecordAccessControlPointData.deleteAllStoredRecords().getValue();
    }
}
