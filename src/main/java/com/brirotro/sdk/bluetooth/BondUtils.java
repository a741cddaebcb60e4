package com.brirotro.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.log.Logs;

import org.jetbrains.annotations.NotNull;

public final class BondUtils {

    /**
     * Any failure, including the method not existing on this platform, is logged and not rethrown.
     * The caller gets no sign of whether the bond was removed.
     */
    public static final void removeBond(@NotNull BluetoothDevice device) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(device, "<this>");
        try {
            // calls the parameterless removeBond() through reflection
            device.getClass().getMethod("removeBond", (Class<?>[]) null).invoke(device, new Object[0]);
        } catch (Exception e) {
            Logs.LogDispatcher.error(BluetoothBondHelper.Companion.getTAG(), e, "Removing bond has been failed.");
        }
    }

    /**
     * The device of that address among the adapter's bonded ones, or null when it is not bonded.
     */
    public static BluetoothDevice getBondedDevice(String address) {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }
}
