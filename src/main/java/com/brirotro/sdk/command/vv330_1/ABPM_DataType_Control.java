/*
 * Builds the request that switches an ABPM device between ECG and ACC data, and checks the
 * device's reply. The DataType stored under DATA_TYPE_KEY is written into a seven-slot frame after
 * a fixed header and passed to RealCommand.initCheckSum. The frame is then sent as bytes, and
 * onResponse completes only on the matching acknowledgement.
 */
package com.brirotro.sdk.command.vv330_1;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.commandbase.AbstractCommand;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.ByteUtils;
import com.brirotro.sdk.model.Device;

public class ABPM_DataType_Control extends AbstractCommand {

    public static final String DATA_TYPE_KEY = "dataType";

    public ABPM_DataType_Control(Device device, CommandRequest commandRequest, Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] data = new int[7];
        // The cast is unchecked here; isParameterOK hands this key and DataType.class to
        // isTypeParameterOK.
        DataType dataType = (DataType)params.get(DATA_TYPE_KEY);
        // command header
        data[0] = 0xFF;
        data[1] = 0xFE;

        data[2] = 0x34;
        data[3] = 0x04;
        data[4] = dataType.value;
        // Slots 5 and 6 still hold zero when the array reaches RealCommand.initCheckSum.
        RealCommand.initCheckSum(data);

        return ByteUtils.intArray2ByteArray(data);
    }

    @Override
    public int getType() {
        return CommandAllType.dataType_Control;
    }

    @Override
    public boolean isParameterOK() {
        return isTypeParameterOK(DataType.class, params.get(DATA_TYPE_KEY), DATA_TYPE_KEY);
    }

    @Override
    public void onResponse(byte[] datas) {
        // A null reply or one of any length other than seven goes straight to onDataParseError.
        if (datas != null && datas.length == 7) {
            // command header
            int grp = datas[2] & 0xFF;
            int cmd = datas[3] & 0xFF;

            // Bytes are masked with 0xFF so they compare as 0 to 255. Group 0x0A with command 0x35
            // completes the command; any other pair is a parse error.
            if (grp == 0x0A && cmd == 0x35) {
                // success
                onComplete();
                return;
            }
        }
        onDataParseError(datas);
    }

    public static enum DataType {
        ECG(0x00),
        ACC(0x01);

        public int value;

        private DataType(int value) {
            this.value = value;
        }

        /**
         * This is a linear search over the constants. An unmatched value falls back to ECG, so
         * valueOf(5) returns ECG, not null.
         */
        public static DataType valueOf(int value) {
            DataType dataType = null;
            for (DataType temp :
                    DataType.values()) {
                if (temp.value == value) {
                    dataType = temp;
                    break;
                }
            }
            if (dataType == null) {
                dataType = ECG;
            }
            return dataType;
        }
    }
}
