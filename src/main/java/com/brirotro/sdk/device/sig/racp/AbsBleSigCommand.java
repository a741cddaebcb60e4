/*
 * Runs one Record Access Control Point exchange with a BLE device. execute writes the subclass's
 * request bytes to the given service and characteristic, and the device's reply is parsed by
 * onRACPDataReceived. The constructor registers the instance on the shared event bus and wires the
 * callback into a poster. onComplete, onCancel and onError each unregister it, so an instance
 * serves a single request. The outcome comes from the parsed RACP reply, not from the
 * characteristic write. Subclasses supply getRequestData and may override
 * onNumberOfRecordsReceived.
 */
package com.brirotro.sdk.device.sig.racp;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.common.ble.BleDeviceManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;

public abstract class AbsBleSigCommand {

    /**
     * The reply's second byte must hold this value; onRACPDataReceived rejects any other operator
     * with error 3110.
     */
    public static final int OPERATOR_NULL = 0x00;

    // OpCodes
    public static final int RACP_OP_CODE_REPORT_STORED_RECORDS = 0x01;
    public static final int RACP_OP_CODE_DELETE_STORED_RECORDS = 0x02;
    public static final int RACP_OP_CODE_ABORT_OPERATION = 0x03;
    public static final int RACP_OP_CODE_REPORT_NUMBER_OF_RECORDS = 0x04;
    public static final int OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE = 0x05;
    public static final int OP_CODE_RESPONSE_CODE = 0x06;

    // Response Codes
    public static final int RACP_RESPONSE_SUCCESS = 0x01;
    public static final int RACP_ERROR_OP_CODE_NOT_SUPPORTED = 0x02;
    public static final int RACP_EEROR_INVALID_OPERATOR = 0x03;
    public static final int RACP_ERROR_OPERATOR_NOT_SUPPORTED = 0x04;
    public static final int RACP_ERROR_INVALID_OPERAND = 0x05;
    public static final int RACP_ERROR_NO_RECORDS_FOUND = 0x06;
    public static final int RACP_ERROR_ABORT_UNSUCCESSFUL = 0x07;
    public static final int RACP_ERROR_PROCEDURE_NOT_COMPLETED = 0x08;
    public static final int RACP_ERROR_OPERAND_NOT_SUPPORTED = 0x09;

    public Device device;
    public UUID service, characteristic;
    /**
     * Relays start, cancel and error to the callback registered in the constructor.
     */
    public RealCommand.CallbackPoster poster;

    /**
     * Device and callback must be non-null; service and characteristic are not checked. The event
     * bus registration made here is undone only by onComplete, onCancel or onError.
     */
    public AbsBleSigCommand(Device device, UUID service, UUID characteristic, Callback callback) {
        Objects.requireNonNull(device);
        Objects.requireNonNull(callback);

        this.device = device;
        this.service = service;
        this.characteristic = characteristic;
        this.poster = new RealCommand.CallbackPoster();
        poster.registerCallback(callback);
        EventBusHelper.getDefault().register(this);
    }

    /**
     * Writes the request once. The write's own completion is ignored, so success is decided only
     * by the RACP reply, while a write error ends the command through onError and unregisters it.
     */
    public void execute() {
        byte[] data = getRequestData();
        BleDeviceManager.getInstance()
                .writeCharacter(device.getId(), service, characteristic, data, new CharacterWrite.CharacterWriteListener() {
                    @Override
                    public void onStart() {
                        poster.onStart();
                    }

                    @Override
                    public void onComplete(BluetoothGattCharacteristic characteristic, int status, byte[] value) {

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AbsBleSigCommand.this.onError(errorCode, message);
                    }
                }, true);
    }

    public void onCancel() {
        EventBusHelper.getDefault().unregister(this);
        poster.onCancel();
    }

    public void onComplete() {
        EventBusHelper.getDefault().unregister(this);
    }

    public void onError(int code, String msg) {
        EventBusHelper.getDefault().unregister(this);
        poster.onError(code, msg);
    }

    /**
     * Byte 0 is the reply op code (5 or 6), byte 1 must be the null operator, and the rest is the
     * operand. A reply shorter than 3 bytes, or with any other op code or operator, ends the
     * command with 3110.
     */
    public void onRACPDataReceived(Data data) {
        int len = data.size();
        if (len < 3) {
            onError(3110, "data length < 3, data = " + data);
            return;
        }

        int responseCode = data.getIntValue(Data.FORMAT_UINT8, 0);
        if (responseCode != OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE && responseCode != OP_CODE_RESPONSE_CODE) {
            onError(3110, "invalid response code, data = " + data);
            return;
        }
        if (data.getIntValue(Data.FORMAT_UINT8, 1) != OPERATOR_NULL) {
            onError(3110, "OPERATOR_NULL, data = " + data);
            return;
        }
        switch (responseCode) {
            case OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE:
                int numberOfRecords = 0;
                // The operand length is the size minus the two header bytes. For example, a 4-byte
                // reply has a 2-byte operand, read as UINT16 from offset 2. Operands of 3 bytes,
                // or longer than 4, fail with 3110.
                switch (len - 2) {
                    case 1:
                        numberOfRecords = data.getIntValue(Data.FORMAT_UINT8, 2);
                        break;
                    case 2:
                        numberOfRecords = data.getIntValue(Data.FORMAT_UINT16, 2);
                        break;
                    case 4:
                        numberOfRecords = data.getIntValue(Data.FORMAT_UINT32, 2);
                        break;
                    default:
                        onError(3110, "Other field sizes are not supported, data = " + data);
                        return;
                }
                // This reply neither ends the command nor unregisters it; what happens next is
                // left to onNumberOfRecordsReceived.
                onNumberOfRecordsReceived(device, numberOfRecords);
                break;
            case OP_CODE_RESPONSE_CODE:
                // A general response must be exactly op code, operator, request op code and
                // response value.
                if (len != 4) {
                    onError(3110, "opCode response data.size != 4, data = " + data);
                    return;
                }
                int requestOpCode = data.getIntValue(Data.FORMAT_UINT8, 2);
                int errorCode = data.getIntValue(Data.FORMAT_UINT8, 3);
                switch (errorCode) {
                    case RACP_RESPONSE_SUCCESS:
                        // Success for an abort request is reported as a cancel, and success for
                        // any other request as completion.
                        if (requestOpCode == RACP_OP_CODE_ABORT_OPERATION) {
                            onCancel();
                        } else {
                            onComplete();
                        }
                        break;
                    // "No records found" counts as completion, not as an error.
                    case RACP_ERROR_NO_RECORDS_FOUND:
                        onComplete();
                        break;
                    // "Op code not supported" maps to 4024; every other failure value, including
                    // unknown ones, maps to 4032.
                    case RACP_ERROR_OP_CODE_NOT_SUPPORTED:
                        onError(4024, "RACP error opCode not supported");
                        break;
                    case RACP_EEROR_INVALID_OPERATOR:
                        onError(4032, "RACP error: invalid operator");
                        break;
                    case RACP_ERROR_OPERATOR_NOT_SUPPORTED:
                        onError(4032, "RACP error: operator not supported");
                        break;
                    case RACP_ERROR_INVALID_OPERAND:
                        onError(4032, "RACP error: invalid operand");
                        break;
                    default:
                        onError(4032, "RACP error: failed");
                }
                break;
        }
    }

    /**
     * Does nothing by default; subclasses override it to use the count.
     */
    public void onNumberOfRecordsReceived(Device device, int numberOfRecords) {

    }

    /**
     * Bytes that execute writes to the control point characteristic.
     */
    public abstract byte[] getRequestData();


    /**
     * Source-only marker annotations with no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RACPOpCode {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RACPErrorCode {

    }
}
