package com.brirotro.sdk.step;

import com.brirotro.sdk.connect.TargetScanner;
import com.brirotro.sdk.device.BleBand;

/**
 * Looks for the upgraded watch after the transfer: back in normal mode is a success, still in DFU
 * mode a failure, not found no result.
 */
public class ResultChecker {

    public interface ResultCheckerListener {
        void onNoResult();

        void onSuccess();

        void onFailed();
    }

    public ResultCheckerListener listener;

    public void check(ResultCheckerListener listener, String targetMac) {
        this.listener = listener;
        TargetScanner.scan(targetMac, new TargetScanner.ScanCallback() {
            @Override
            public void onDeviceNotFound() {
                ResultCheckerListener current = finish();
                if (current != null) {
                    current.onNoResult();
                }
            }

            @Override
            public void onDeviceFound(BleBand bleDevice) {
                ResultCheckerListener current = finish();
                if (current == null) {
                    return;
                }
                if (bleDevice.isDfu) {
                    current.onFailed();
                } else {
                    current.onSuccess();
                }
            }

            @Override
            public void onScanFailed() {
                onDeviceNotFound();
            }

            @Override
            public boolean shouldConnectDirect(String address) {
                return false;
            }
        });
    }

    private ResultCheckerListener finish() {
        ResultCheckerListener current = listener;
        listener = null;
        return current;
    }

    public void release() {
        listener = null;
        TargetScanner.stop();
    }
}
