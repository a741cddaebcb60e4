package ch.sysatec.quasanix.vsm.ble.scanner;

import androidx.annotation.NonNull;

import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.Scanner;
import ch.sysatec.quasanix.vsm.core.VsmDescriptor;

/**
 * Receives the VSM devices found by a {@link VsmScanner} and the end or failure of its scan.
 */
public interface VsmDiscoveryListener {
    void onVsmDeviceFound(@NonNull Scanner scanner, @NonNull VsmDescriptor descriptor);

    void onScanStopped(@NonNull Scanner scanner);

    void onScanError(@NonNull Scanner scanner, @NonNull BleScanException exception);
}
