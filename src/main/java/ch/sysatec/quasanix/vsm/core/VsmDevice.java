package ch.sysatec.quasanix.vsm.core;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import ch.sysatec.quasanix.vsm.ble.utils.QuasanixUuid;
import ch.sysatec.quasanix.vsm.dfu.DfuController;
import ch.sysatec.quasanix.vsm.parameters.Parameter;
import ch.sysatec.quasanix.vsm.parameters.ParameterController;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodec;
import ch.sysatec.quasanix.vsm.stream.StreamController;
import ch.sysatec.quasanix.vsm.utils.Observable;
import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.core.BleServiceObserver;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.commands.WriteCharConfig;
import ch.sysatec.ble.lib.events.commands.WriteCharValue;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.events.responses.CharDescWritten;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Singleton representing the VSM device, observable through {@link VsmDeviceListener}.
 * <p>
 * Extends the class {@link ch.sysatec.quasanix.vsm.utils.Observable}
 */
public class VsmDevice extends Observable<VsmDeviceListener> implements BleServiceObserver {
    private static final String TAG = "VsmDevice";
    /**
     * Parameter written with the value 0 by disconnect() before the link is dropped.
     */
    private static final int VSM_PARAM_ID_DISCONNECT = 0x2D;
    private static final int BLE_GATT_STATUS_ATTERR_INSUF_AUTHORIZATION = 0x08;
    /**
     * Created lazily by sharedInstance without synchronization, so the first call must come from a
     * single thread.
     */
    private static VsmDevice mInstance;
    private BleService mBleLibrary = null;
    private VsmConnectionState mState = VsmConnectionState.DISCONNECTED;
    @Nullable
    private BluetoothGattService mQuasanixService;
    private BluetoothGattCharacteristic mInChar;
    /**
     * Field initializers run in textual order, so the codec exists before the three controllers
     * that share it.
     */
    @NonNull
    private VsmCodec mCodec = new VsmCodec(this);
    @NonNull
    private StreamController mStreamCtrl = new StreamController(mCodec);
    @NonNull
    private ParameterController mParamCtrl = new ParameterController(mCodec);
    @NonNull
    private DfuController mDfuCtrl = new DfuController(mCodec);
    @NonNull
    private VsmDescriptor mDescriptor = new VsmDescriptor();

    /**
     * Constructor (private/protected)
     */
    private VsmDevice() {
        // add the codec and the DFU controller as listeners
        addListener(mCodec);
        addListener(mDfuCtrl);
    }

    /**
     * Returns null when services have not been looked up yet or the characteristic is absent.
     */
    @Nullable
    private BluetoothGattCharacteristic getQuasanixCharacteristic(@NonNull UUID uuid) {
        if (mQuasanixService == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = mQuasanixService.getCharacteristic(uuid);
        if (characteristic == null) {
            uuid.toString();
        }
        return characteristic;
    }

    /**
     * Runs once services are discovered. It succeeds only if both the SBS service and its IN
     * characteristic are present.
     */
    private boolean lookupForMandatoryServices() {

        mQuasanixService = mBleLibrary.getSupportedGattService(QuasanixUuid.SERVICE_SBS);
        if (mQuasanixService == null)
            return false;

        mInChar = getQuasanixCharacteristic(QuasanixUuid.CHAR_SBS_IN);
        if (mInChar == null)
            return false;

        return true;
    }

    /**
     * Stores the new state before notifying, so listeners calling state() see it. Error states are
     * reported, then reset to DISCONNECTED.
     */
    private void notifyNewVsmState(VsmConnectionState newState) {
        String.format("VSM connection state old=%s, new=%s", mState, newState);
        mState = newState;

        switch (mState) {
            case CONNECTING:
                for (VsmDeviceListener listener : mListeners) {
                    listener.onVsmDeviceConnecting(this);
                }
                break;
            case CONNECTED_NOT_READY:
            case CONNECTED_READY:
                for (VsmDeviceListener listener : mListeners) {
                    // fullyReady is true only for CONNECTED_READY, meaning the OUT notifications
                    // are enabled.
                    listener.onVsmDeviceConnected(this, mState == VsmConnectionState.CONNECTED_READY);
                }
                break;
            case DISCONNECTED:
                for (VsmDeviceListener listener : mListeners) {
                    // The status code rides on the DISCONNECTED value; it is set in
                    // onConnectionStateChanged.
                    listener.onVsmDeviceDisconnected(this, mState.statusCode());
                }
                break;
            default:
                // Consider all other states as error
                for (VsmDeviceListener listener : mListeners) {
                    listener.onVsmDeviceConnectionError(this, mState);
                }
                mState = VsmConnectionState.DISCONNECTED;
                break;
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    private void pairDevice(@NonNull BluetoothDevice bluetoothDevice) {
        String.format("Create bond with %s, %s", mDescriptor, bluetoothDevice.createBond());
    }

    /**
     * Return the Singleton instance of this class
     *
     * @return the VsmDevice instance
     */
    public static VsmDevice sharedInstance() {
        if (mInstance == null) {
            mInstance = new VsmDevice();
        }
        return mInstance;
    }

    /**
     * removeBond is reached through reflection. Any exception is caught, so this never throws.
     */
    private void unpairDevice(@NonNull BluetoothDevice bluetoothDevice) {
        try {
            String.format("Remove bond with %s", mDescriptor);
            Method method = bluetoothDevice.getClass().getMethod("removeBond");
            method.invoke(bluetoothDevice);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Clear the pending commands
     */
    public void clearPendingCommands() {
        if (isAvailable()) {
            mBleLibrary.clearPendingCommands();
        }
    }

    /**
     * Instruct to connect to the current VSM device
     *
     * @param timeoutMs connection timeout passed to the BLE service connect call
     * @return whether it could connect
     */
    public boolean connect(int timeoutMs) {
        mDescriptor.toString();
        if (!isAvailable() || mDescriptor.address() == null) {
            return false;
        }
        return mBleLibrary.connect(mDescriptor.address(), timeoutMs);
    }

    /**
     * Retrieve the Vsm descriptor
     *
     * @return the VSM descriptor
     */
    @NonNull
    public VsmDescriptor descriptor() {
        return mDescriptor;
    }

    /**
     * Retrieve the Vsm DFU Controller
     *
     * @return the DFU Controller
     */
    @NonNull
    public DfuController dfuController() {
        return mDfuCtrl;
    }

    /**
     * Instruct to disconnect the current VSM device
     *
     * @return true if it could disconnect
     */
    public boolean disconnect() {

        // Clears the queue before writing the disconnect parameter, so that write is not dropped
        // by the clear.
        clearPendingCommands();

        if (!isAvailable()) {
            return false;
        }

        // Tell the VSM block we disconnected.
        mParamCtrl.writeRequest(Parameter.fromBytes(VSM_PARAM_ID_DISCONNECT, new byte[]{0}));
        mBleLibrary.disconnect();
        return true;
    }

    /**
     * Enable the out notifications
     *
     * @return true if the notification configuration command was queued
     */
    public boolean enableOutNotifications(boolean enable) {
        // Needs a service, a connected state and the discovered SBS service. The OUT
        // characteristic is looked up fresh on each call.
        if (!isAvailable() || isDisconnected()) {
            return false;
        }
        if (mQuasanixService == null) {
            return false;
        }

        BluetoothGattCharacteristic out = mQuasanixService.getCharacteristic(QuasanixUuid.CHAR_SBS_OUT);
        if (out == null) {
            return false;
        }

        // The CCCD write result comes back in onGattResponse or onGattError, which sets the ready
        // state or requests bonding.
        mBleLibrary.queueCommand(WriteCharConfig.setNotification(out, enable), null);
        return true;
    }

    /**
     * Helper function to determine if the mBleLibrary is available
     *
     * @return true if mBleLibrary is not null
     */
    public boolean isAvailable() {
        return (null != mBleLibrary);
    }

    /**
     * Helper function to know if the VSM device is connected
     *
     * @return true if the VSM is connected (fully or not)
     */
    public boolean isConnected() {
        if (!isAvailable()) {
            return false;
        }
        // Both connected states count, whether notifications are enabled or not.
        return (mState == VsmConnectionState.CONNECTED_NOT_READY ||
                mState == VsmConnectionState.CONNECTED_READY);
    }

    /**
     * Helper function to know if the VSM device is disconnected
     *
     * @return true if the VSM should not be connected
     */
    public boolean isDisconnected() {
        return !isConnected();
    }

    /**
     * Helper function to know if the VSM device is ready.
     *
     * @return true if the VSM is fully connected including CCCDs
     */
    public boolean isReady() {
        return isConnected() && (mState == VsmConnectionState.CONNECTED_READY);
    }

    @Override
    public void onAdapterStateChanged(@NonNull BleServiceObserver.BleAdapterState newState) {
        String.format("onAdapterStateChanged, var1=%s", newState);
    }

    @Override
    public void onBondingStateChanged(@NonNull BluetoothDevice bluetoothDevice, @NonNull BleServiceObserver.BondingState state) {
        state.name();

        // Retries the CCCD write once bonding completes. A CCCD write that failed before bonding
        // leads here through onGattError.
        if (state == BleServiceObserver.BondingState.BONDED) {
            enableOutNotifications(true);
        }
    }

    @Override
    public void onCommandError(@NonNull BluetoothDevice bluetoothDevice, @NonNull BleCommand cmd, @NonNull CommandStatus error) {
        String.format("onCommandError, cmd=%s, error=%s", cmd, error);
    }

    @Override
    public void onConnectionError(BluetoothDevice bluetoothDevice, @NonNull BleServiceObserver.ConnectionErrorState errorState) {
        // Only service discovery failure is distinguished; every other connection error is
        // reported as a timeout.
        switch (errorState) {
            case GATT_SERVICES_DISCOVERED_ERROR:
                mDescriptor.toString();
                notifyNewVsmState(VsmConnectionState.ERROR_DISCOVERING_SERVICES);
                break;
            default:
                mDescriptor.toString();
                notifyNewVsmState(VsmConnectionState.ERROR_TIMEOUT);
                break;
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    public void onConnectionStateChanged(BluetoothDevice bluetoothDevice, @NonNull BleServiceObserver.ConnectionState state) {

        switch (state) {
            case GATT_CONNECTING:

                notifyNewVsmState(VsmConnectionState.CONNECTING);
                break;

            // No state change yet. Connected is announced only after services are discovered and
            // validated.
            case GATT_CONNECTED:
                mDescriptor.toString();
                break;

            case GATT_DISCONNECTED:
                if (state.statusCode() != BluetoothGatt.GATT_SUCCESS) {
                    String.format("%s disconnected, status=%d", mDescriptor, state.statusCode());
                } else {
                    String.format("User disconnected from %s", mDescriptor);
                }

                // A status of 0 is treated as a user-initiated disconnect, as in the branch above.
                notifyNewVsmState(VsmConnectionState.DISCONNECTED.setStatusCode(state.statusCode()));
                break;

            case GATT_SERVICES_DISCOVERING:
                mDescriptor.toString();
                break;

            case GATT_SERVICES_DISCOVERED:
                mDescriptor.toString();
                // Order: announce CONNECTED_NOT_READY, request bonding, then write the CCCD.
                // CONNECTED_READY comes only when that write reports notifications enabled.
                if (!lookupForMandatoryServices()) {
                    notifyNewVsmState(VsmConnectionState.ERROR_DEVICE_NOT_VALID);
                } else {
                    notifyNewVsmState(VsmConnectionState.CONNECTED_NOT_READY);
                    pairDevice(bluetoothDevice);
                    enableOutNotifications(true);
                }
                break;

            default:
                break;
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    public void onGattError(@NonNull BluetoothDevice bluetoothDevice, @NonNull BleGattResponse gatt, int status) {
        // A failed CCCD write on the OUT characteristic leads to a bond request instead of an
        // error report. onBondingStateChanged then retries the write.
        if (gatt.type() == BleGattResponse.ResponseType.GATT_CHAR_DESC_WRITTEN) {
            CharDescWritten charDescWritten = (CharDescWritten) gatt;
            if (charDescWritten.descriptor().getCharacteristic().getUuid().equals(QuasanixUuid.CHAR_SBS_OUT)) {
                String.format("Output char CCCD write status %d", status);
                pairDevice(bluetoothDevice);
                return;
            }
        }
        String.format("onGattError, status=%d, error=%s", status, gatt);
    }

    @Override
    public void onGattResponse(@NonNull BluetoothDevice bluetoothDevice, @NonNull BleGattResponse gatt) {
        /*-------------------------------------------------------------------------------------*/
        /* CCCD of Vivomonitor Out char                                                        */
        /*-------------------------------------------------------------------------------------*/

        if (gatt.type() == BleGattResponse.ResponseType.GATT_CHAR_DESC_WRITTEN) {
            CharDescWritten charDescWritten = (CharDescWritten) gatt;
            if (charDescWritten.descriptor().getCharacteristic().getUuid().equals(QuasanixUuid.CHAR_SBS_OUT)) {

                // Any other CCCD state, including notifications disabled by
                // enableOutNotifications(false), drops back to CONNECTED_NOT_READY.
                switch (charDescWritten.checkNotifIndState()) {
                    case NOTIFICATIONS_ENABLED:
                        notifyNewVsmState(VsmConnectionState.CONNECTED_READY);
                        break;

                    default:
                        notifyNewVsmState(VsmConnectionState.CONNECTED_NOT_READY);
                        break;
                }

            }
        }

        /*-------------------------------------------------------------------------------------*/
        /* Output characteristic notified                                                      */
        /*-------------------------------------------------------------------------------------*/

        else if (gatt.type() == BleGattResponse.ResponseType.GATT_CHAR_VALUE_NOTIFIED) {
            CharValueNotified valueNotified = (CharValueNotified) gatt;
            BluetoothGattCharacteristic characteristic = valueNotified.characteristic();

            // Notifications from other characteristics are ignored.
            if (!characteristic.getUuid().equals(QuasanixUuid.CHAR_SBS_OUT)) {
                return;
            }

            String.format("Received values from the SBS out char, len=%02d", characteristic.getValue().length);

            // Bytes are handed to the codec one at a time, in arrival order.
            for (byte value : characteristic.getValue()) {
                mCodec.decodeBytes(this, value);
            }
        }
    }

    /**
     * Retrieve the parameter controller linked to this instance of the class
     *
     * @return the parameter controller
     */
    @NonNull
    public ParameterController parameterController() {
        return mParamCtrl;
    }

    /**
     * Returns 0 when no BLE service is set.
     */
    public int pendingCommands() {
        if (isAvailable()) {
            return mBleLibrary.pendingCommands();
        }
        return 0;
    }

    /**
     * This function wraps the call to the {@link #mBleLibrary} function.
     *
     * @param value byte array to be send to Vivomonitor
     * @return true if request was sent, false otherwise
     */
    public boolean queueWriteOp(@Nullable byte[] value) {
        if (!isAvailable() || mInChar == null) {
            return false;
        }

        // Writes are allowed only once OUT notifications are enabled.
        if (state() != VsmConnectionState.CONNECTED_READY) {
            String.format("Cannot send the VSM message, device state is '%s'", state().name());
            return false;
        }

        // Payload must be 1 to 20 bytes. 20 is the ATT payload of the default 23-byte MTU minus
        // the 3-byte header.
        if (value == null || value.length < 1 || value.length > 20) {
            return false;
        }

        // Write without response, so the device gives no acknowledgement.
        mBleLibrary.queueCommand(new WriteCharValue(mInChar, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE), null);
        return true;
    }

    /**
     * Request to switch the BLE connection to high priority (fast/short intervals)
     *
     * @param high If true, connection priority should be high. otherwise priority will be default.
     * @return true if the connection priority was switched successfully.
     */
    public boolean requestConnectionHighPriority(boolean high) {

        if (mBleLibrary == null) {
            return false;
        }

        if (high) {
            return mBleLibrary.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            // Passing false returns to balanced priority, not low power.
            return mBleLibrary.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    /**
     * Instruct to set the current Ble service
     *
     * @param bleService the mBleLibrary reference
     */
    public void setBleService(BleService bleService) {
        // Passing null makes isAvailable() false. onVsmDeviceReady is sent only when a non-null
        // service is registered.
        mBleLibrary = bleService;
        if (mBleLibrary != null) {
            mBleLibrary.registerObserver(this);
            for (VsmDeviceListener listener : mListeners) {
                listener.onVsmDeviceReady(this);
            }
        }
    }

    /**
     * Set the descriptor linked to this VSM SDK instance
     *
     * @param descriptor the descriptor
     */
    public void setDescriptor(@NonNull VsmDescriptor descriptor) {
        // connect() uses this descriptor's address.
        mDescriptor = descriptor;
    }

    /**
     * Getter on the current state of the VSM
     *
     * @return the state
     */
    public VsmConnectionState state() {
        return mState;
    }

    /**
     * Retrieve the stream controller linked to this instance of the class
     *
     * @return the stream controller
     */
    @NonNull
    public StreamController streamController() {
        return mStreamCtrl;
    }
}
