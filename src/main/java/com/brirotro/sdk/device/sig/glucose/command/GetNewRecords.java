package com.brirotro.sdk.device.sig.glucose.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.model.Device;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;

import java.util.UUID;

/**
 * 获取上次保存的序号之后的记录
 */
public class GetNewRecords extends BaseGlucoseRecordsCommand {

    private static final String TAG = "GetAllRecords";

    public GetNewRecords(Device device, UUID service, UUID reportCharacteristic,
                         Callback callback) {
        super(device, service, reportCharacteristic, callback);
    }
    @Override
    public byte[] getRequestData() {
        // Asks for records numbered at least one above the stored latest; with nothing stored the
        // value is -1, so the request starts at 0 and covers every record.
        return RecordAccessControlPointData.reportStoredRecordsGreaterThenOrEqualTo(getLatestSequenceNumber(device) + 1).getValue();
    }
}
