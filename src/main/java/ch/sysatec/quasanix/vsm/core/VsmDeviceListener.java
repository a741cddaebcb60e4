package ch.sysatec.quasanix.vsm.core;

import androidx.annotation.BinderThread;
import androidx.annotation.NonNull;

/**
 * Interface for the VsmDevice. Once a device has been discovered, one specific device has to be
 * connected. If a "state" change is done, the listener has to be called. It also notify when the
 * VsmDevice is ready to be used
 */
public interface VsmDeviceListener {

    /**
     * This method is called if the VSM is physically connected through GATT
     *
     * @param vsmDevice   VSM currently connected or not
     * @param fullyReady  true if the VSM is fully ready to be used, false otherwise
     */
    @BinderThread
    void onVsmDeviceConnected(@NonNull VsmDevice vsmDevice, boolean fullyReady);

    /**
     * This method is called when a connection operation has been initiated
     *
     * @param vsmDevice  VSM currently connected or not
     */
    @BinderThread
    void onVsmDeviceConnecting(@NonNull VsmDevice vsmDevice);

    /**
     * This method is called if a transient error occurs during the connection
     * sequence for a VSM (bonding, service discovery, characteristics subscription)
     *
     * @param vsmDevice VSM currently connected or not
     * @param errorState error details
     */
    @BinderThread
    void onVsmDeviceConnectionError(@NonNull VsmDevice vsmDevice, VsmConnectionState errorState);

    /**
     * This method is called when the VSM is disconnected
     *
     * @param vsmDevice      VSM device which disconnected
     * @param disconnectCode the reason of the disconnection
     */
    @BinderThread
    void onVsmDeviceDisconnected(@NonNull VsmDevice vsmDevice, int disconnectCode);

    /**
     * This method is called when the BLE service has been set on the device
     *
     * @param vsmDevice the instance of the vsm
     */
    @BinderThread
    void onVsmDeviceReady(@NonNull VsmDevice vsmDevice);
}
