/*
 * Runs ScanController's scan steps on the handler's looper, choosing the step by msg.arg1. Code 1
 * restarts the scan and 2 resets the state and stops it. Code 3 records a scan result and passes
 * it on, 4 checks a scan start for failures, and 5 handles a scan that has produced no devices.
 * ScanHandlerCallback posts 3 and 4, and RestartScanTask posts 1. For 4 and 5, a retry happens
 * only when the fail count is even and non-zero.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.bluetooth3.ScanResult2;
import com.brirotro.sdk.log4.EventType;

public class ScanHandler extends Handler {
    public final ScanController controller;

    public ScanHandler(ScanController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null) {
            if (msg.arg1 == 1) {
                //restart scan
                ScanController.restartScan(controller);
            } else if (msg.arg1 == 2) {
                //stop scan
                ScanController.resetScanState(controller);
                BleConnectionManager.getInstance().stopScan();
            } else if (msg.arg1 == 3) {
                //scan result
                if (msg.obj != null) {
                    // Name and address are copied from the underlying device, so later code reads
                    // them from the result itself and the map is keyed by that address.
                    ScanResult2 result = (ScanResult2) msg.obj;
                    result.setName(result.getDevice().getName());
                    result.setAddress(result.getDevice().getAddress());
                    // Repeats are not stored, yet every result, repeats included, still reaches
                    // handleScanResult below.
                    if (ScanController.getDeviceMap(controller) != null && !ScanController.getDeviceMap(controller).containsKey(result.getAddress())) {
                        // keep only the first result per address
                        ScanController.getDeviceMap(controller).put(result.getAddress(), result);
                    }
                    ScanController.handleScanResult(controller, result);
                }
            } else if (msg.arg1 == 4) {
                //on scan start, retry on every second failure
                if (ScanController.getScanFailCount(controller) > 0) {
                    // Fail counts 2, 4 and 6 log and retry, while 1, 3 and 5 do nothing, so
                    // retries happen on alternate failures only.
                    if (ScanController.getScanFailCount(controller) % 2 == 0) {
                        String error = "failed to start scan has exception...." + ScanController.getScanFailCount(controller);
                        ScanController.logRecord(controller, ScanController.createWarningLog(controller, null, error, EventType.Warning_Message, null, true));
                        ScanController.retryScan(controller);
                    }
                }
            } else if (msg.arg1 == 5) {
                //no scan response
                if (ScanController.getScanTimer(controller) != null && ScanController.getDeviceMap(controller).size() <= 0) {
                    if (controller.isScanning()) {
                        if (ScanController.getScanFailCount(controller) > 0) {
                            if (ScanController.getScanFailCount(controller) % 2 == 0) {
                                String err = "no scan response=" + ScanController.getScanFailCount(controller) + "; scanMode=" + ScanController.getScanMode(controller);
                                ScanController.logScanRecord(controller, ScanController.createScanLog(controller, null, err, EventType.Scan_Message, null, true));
                                ScanController.retryScan(controller);
                            }
                        }
                    }
                }
            }
        }
    }
}
