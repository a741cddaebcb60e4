/*
 * Wraps a BleScanner, passing scan control straight through while acting as its discovery
 * listener. Each found device is kept only if its scan record lists the SBS service UUID. Matches
 * become VsmDescriptors tagged with a discovery mode parsed from the advertising Flags. Scan stops
 * and errors are forwarded with this wrapper, not the inner scanner, as their source.
 */
package ch.sysatec.quasanix.vsm.ble.scanner;

import android.bluetooth.BluetoothAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.BleScanner;
import ch.sysatec.ble.lib.scanner.DiscoveredEntity;
import ch.sysatec.ble.lib.scanner.DiscoveryListener;
import ch.sysatec.ble.lib.scanner.Scanner;
import ch.sysatec.quasanix.vsm.ble.utils.BleUtils;
import ch.sysatec.quasanix.vsm.ble.utils.QuasanixUuid;
import ch.sysatec.quasanix.vsm.core.VsmDescriptor;

/**
 * Scans with a {@link BleScanner} and reports the devices that advertise the SBS service as
 * {@link VsmDescriptor VsmDescriptors}, with the discovery mode read from their Flags.
 */
public class VsmScanner implements Scanner, DiscoveryListener {
    /**
     * AD type of the Flags, whose bit 0 is the LE Limited Discoverable Mode.
     */
    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int FLAG_LIMITED_DISCOVERABLE = 0x01;

    @NonNull
    private final BleScanner mScanner;
    @NonNull
    private final VsmDiscoveryListener mListener;

    public VsmScanner(@NonNull BluetoothAdapter adapter, @NonNull VsmDiscoveryListener listener) {
        // The inner scanner reports back to this object, which is why the listener methods below
        // exist.
        mScanner = new BleScanner(adapter, this);
        mListener = listener;
    }

    @Override
    public boolean isScanning() {
        return mScanner.isScanning();
    }

    @Override
    public List<DiscoveredEntity> retrieveBondedDevice(@Nullable String prefix) {
        return mScanner.retrieveBondedDevice(prefix);
    }

    @Override
    public boolean startScanning(@Nullable UUID... uuids) {
        return mScanner.startScanning(uuids);
    }

    @Override
    public boolean startScanningFor(int scanPeriod, @Nullable UUID... uuids) {
        return mScanner.startScanningFor(scanPeriod, uuids);
    }

    @Override
    public void stopScanning() {
        mScanner.stopScanning();
    }

    @Override
    public void entityFoundIndication(@NonNull Scanner scanner, @NonNull DiscoveredEntity device) {
        byte[] record = device.scanRecord();
        // Devices without a scan record, or whose parsed UUIDs lack the SBS service, are dropped
        // without notice.
        if (record == null || !BleUtils.parseUUIDs(record).contains(QuasanixUuid.SERVICE_SBS)) {
            return;
        }
        // A missing name becomes an empty string, so the descriptor always gets a non-null name.
        mListener.onVsmDeviceFound(this, new VsmDescriptor(device.address(),
                device.name() != null ? device.name() : "", device.rssi(), record, advertisingMode(record)));
    }

    @Override
    public void onScanningError(@NonNull Scanner scanner, @NonNull BleScanException exception) {
        mListener.onScanError(this, exception);
    }

    @Override
    public void scanningStoppedIndication(@NonNull Scanner scanner) {
        mListener.onScanStopped(this);
    }

    @NonNull
    private static VsmDescriptor.AdvertisingMode advertisingMode(@NonNull byte[] record) {
        int offset = 0;
        // Walks the advertising structures, each a length byte followed by that many bytes
        // starting with the AD type. At least three bytes must remain to read the length, the type
        // and the first data byte.
        while (offset < record.length - 2) {
            int len = record[offset] & 0xFF;
            // A zero length ends the walk, and the mode falls back to general.
            if (len == 0) {
                break;
            }
            if (record[offset + 1] == AD_TYPE_FLAGS && (record[offset + 2] & FLAG_LIMITED_DISCOVERABLE) != 0) {
                return VsmDescriptor.AdvertisingMode.LimitedDiscoveryMode;
            }
            // Skips the length byte plus len bytes. For a record starting 02 01 06, the Flags byte
            // 0x06 has bit 0 clear, so the next structure begins at offset 3.
            offset += len + 1;
        }
        return VsmDescriptor.AdvertisingMode.GeneralDiscoveryMode;
    }
}
