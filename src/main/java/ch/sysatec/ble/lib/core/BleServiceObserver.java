package ch.sysatec.ble.lib.core;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;

/**
 * Observer of the {@link BleService} events. The device may be null when the service has no GATT
 * object at the time of the event.
 */
public interface BleServiceObserver {

    void onAdapterStateChanged(@NonNull BleAdapterState state);

    void onBondingStateChanged(BluetoothDevice device, @NonNull BondingState state);

    void onConnectionStateChanged(BluetoothDevice device, @NonNull ConnectionState state);

    void onConnectionError(BluetoothDevice device, @NonNull ConnectionErrorState state);

    void onGattError(BluetoothDevice device, @NonNull BleGattResponse response, int status);

    void onGattResponse(BluetoothDevice device, @NonNull BleGattResponse response);

    void onCommandError(BluetoothDevice device, @NonNull BleCommand command, @NonNull CommandStatus status);

    /**
     * GATT connection states. The status code is a field of the constant itself, so the last one
     * set is seen by every holder of that constant.
     */
    enum ConnectionState {
        GATT_DISCONNECTED,
        GATT_CONNECTING,
        GATT_CONNECTED,
        GATT_SERVICES_DISCOVERING,
        GATT_SERVICES_DISCOVERED,
        GATT_DISCONNECTING;

        private int mStatusCode = 0;

        public ConnectionState setStatusCode(int s) {
            mStatusCode = s;
            return this;
        }

        public int statusCode() {
            return mStatusCode;
        }
    }

    enum BleAdapterState {
        ADAPTER_STATE_OFF,
        ADAPTER_STATE_ON,
        ADAPTER_STATE_TURNING_ON,
        ADAPTER_STATE_TURNING_OFF
    }

    enum BondingState {
        BONDING_REQUIRED,
        BONDED,
        BONDED_NONE
    }

    enum ConnectionErrorState {
        GATT_SERVICES_DISCOVERED_ERROR,
        GATT_CONN_TIMEOUT
    }
}
