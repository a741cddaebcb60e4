/*
 * Static helpers that turn adapter state and pairing variant integers into text for logs; the
 * private constructor keeps the class from being instantiated.
 */
package ch.sysatec.ble.lib.utils;

import android.bluetooth.BluetoothAdapter;

import no.nordicsemi.android.ble.utils.ParserUtils;

/**
 * Log text for Bluetooth adapter states and pairing variants.
 */
public final class BleManager {

    private BleManager() { /* hidden */ }

    public static String AdapterStateToString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF: return "OFF";
            case BluetoothAdapter.STATE_TURNING_ON: return "TURNING ON";
            case BluetoothAdapter.STATE_ON: return "ON";
            case BluetoothAdapter.STATE_TURNING_OFF: return "TURNING OFF";
            // Any other value keeps its number in the text, so 99 gives "UNKNOWN (99)".
            default: return "UNKNOWN (" + state + ")";
        }
    }

    public static String pairingVariantToString(int variant) {
        return ParserUtils.pairingVariantToString(variant);
    }
}
