package ch.sysatec.ble.lib.ui;

import ch.sysatec.ble.lib.core.BleService;

/**
 * The interface that every activity using the lib must implement.
 */
public interface BleServiceInterface {

    /**
     * Allow fragment to connect to the BLE service in just one call.
     * @return A compatible BleService
     */
    BleService getBleService();
}
