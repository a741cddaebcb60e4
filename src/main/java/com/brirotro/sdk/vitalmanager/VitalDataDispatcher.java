/*
 * Routes BLE notifications to a DataPacketDispatcher or to the pending command. Packets the
 * dispatcher recognises go to receiveData if their checksum holds. FF FE frames other than the
 * 0x33, 0x0D and 0x07 status frames go to realCommand. Status frames with a valid checksum trigger
 * the flash-finish or lead callback, or parser.onData. The remaining methods delegate to the same
 * parser.
 */
package com.brirotro.sdk.vitalmanager;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.battery2.DataPacketDispatcher;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.DeviceMaster;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.codec.BitUtils;

public class VitalDataDispatcher implements VitalDataHandler {
    public DataPacketDispatcher parser;
    public Device device;
    public DataReceiveListener listener;


    public VitalDataDispatcher(DeviceMaster deviceMaster, Device device, DataReceiveListener listener) {
        parser = new DataPacketDispatcher(deviceMaster, device, listener);
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onReceive(DeviceMaster deviceMaster, RealCommand realCommand, byte[] btValues) {
        if (btValues != null && btValues.length > 0) {
            // Known packets with a bad checksum are dropped here, without a log.
            if (DataPacketDispatcher.isKnownPacketType(btValues)) {
                if (BitUtils.isChecksumValid(btValues)) {
                    parser.receiveData(btValues);
                }
            } else {
                // FF FE frames other than status frames (0x33, 0x0D, 0x07) are command responses
                if ((btValues[0] & 0xFF) == 0xFF && (btValues[1] & 0xFF) == 0xFE) {
                    if (btValues[2] != 0x33 && btValues[2] != 0x0D && btValues[2] != 0x07) {
                        if (realCommand != null) {
                            realCommand.parseResponse(btValues);
                        }
                        // Returns even when realCommand is null, so these responses are never
                        // treated as status frames.
                        return;
                    }
                }

                // Frames that are neither known packets nor FF FE frames can pass this check but
                // match nothing below, so they are dropped. Status frames with a bad checksum are
                // dropped as well.
                if (BitUtils.isChecksumValid(btValues)) {
                    // status frame
                    if ((btValues[0] & 0xFF) == 0xFF && (btValues[1] & 0xFF) == 0xFE) {
                        if ((btValues[2] & 0xFF) == 0x0D) {
                            // flash upload finish
                            LogUtils.i("handleDataReceived -- onFlashUploadFinish");
                            if (listener != null) {
                                listener.onFlashUploadFinish(device);
                            }
                        } else if ((btValues[2] & 0xFF) == 0x33) {
                            // lead status change
                            LogUtils.i("handleDataReceived -- onLeadStatusChange:" + (btValues[3] != (byte) 0x00));
                            if (listener != null) {
                                listener.onLeadStatusChange(device, btValues[3] != (byte) 0x00);
                            }
                        } else if ((btValues[2] & 0xFF) == 0x07) {
                            parser.onData(btValues);
                        }

                    }
                }

            }
        }
    }

    @Override
    public void parseBytes(byte[] btValues) {
        parser.onData(btValues);
    }

    @Override
    public BatteryInfo getBatteryInfo(byte chargeState, byte voltageLevel, byte[] voltageByteArray) {
        return parser.parseBattery(chargeState, voltageLevel, voltageByteArray);
    }

    @Override
    public void reset() {
        parser.reset();
    }
}
