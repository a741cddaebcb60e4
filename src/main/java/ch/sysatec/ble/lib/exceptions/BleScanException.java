package ch.sysatec.ble.lib.exceptions;

import androidx.annotation.Nullable;

/**
 * Scan failure. Reasons: 0 the adapter refused to start the scan, 1 Bluetooth disabled,
 * 2 Bluetooth not available.
 */
public class BleScanException extends BleException {
    private final int mReason;

    public BleScanException(int reason) {
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }

    @Nullable
    @Override
    public String getMessage() {
        switch (mReason) {
            case 0: return "Scan could not be started";
            case 1: return "Bluetooth disabled";
            case 2: return "Bluetooth not available";
            default: return null;
        }
    }
}
