package ch.sysatec.ble.lib.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.error.GattError;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.BleCommandProcessor;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.commands.WriteDescValue;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.events.responses.CharDescWritten;
import ch.sysatec.ble.lib.events.responses.CharValueIndicated;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;
import ch.sysatec.ble.lib.events.responses.CharValueRead;
import ch.sysatec.ble.lib.events.responses.CharValueWritten;
import ch.sysatec.ble.lib.events.responses.OnBleCharacteristicChanged;
import ch.sysatec.ble.lib.events.responses.OnBleCharacteristicDescriptorChanged;
import ch.sysatec.ble.lib.events.responses.RemoteRssiRead;
import ch.sysatec.ble.lib.utils.BleManager;
import ch.sysatec.ble.lib.utils.GattAttributes;
import ch.sysatec.ble.lib.utils.Logger;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Service responsible to interact with phone's Bluetooth chip and connected BLE peripherals.
 *
 * <p>This service provides APIs to manage a Bluetooth LE device.</p>
 * The API allows to:
 * <ul>
 * <li>Register and unregister BleServiceObservers</li>
 * <li>Initialize a BLE connection</li>
 * <li>Connect to a GATT server hosted by the BLE peripheral</li>
 * <li>Queue commands to perform operation on BLE peripheral</li>
 * </ul>
 */
public class BleService extends Service {
    /**
     * Upper bound in ms for any connection timeout, also used for the automatic reconnection.
     */
    private static final int BLE_CONN_MAX_TIMEOUT = 25000;
    private final IBinder mBinder = new BleService.LocalBinder();
    private final Object mLock = new Object();

    @Nullable
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private Context mContext;
    private boolean mClearBluetoothCache = false;

    /**
     * This is true only between a successful STATE_CONNECTED and GATT_DISCONNECTED or close().
     */
    private boolean mConnected;
    /**
     * This is set when shouldAutoConnect() is true and allows one reconnection attempt after a
     * drop.
     */
    private boolean mInitialConnection;
    /**
     * When true, reaching GATT_DISCONNECTED closes the GATT object and unregisters the receivers.
     */
    private boolean mUserDisconnected;

    //-------------------------------------------------------------------------------------------- Observers & observable part
    @NonNull
    private final Set<BleServiceObserver> mObservers = new CopyOnWriteArraySet<>();

    //-------------------------------------------------------------------------------------------- Command queue part

    /*
    * This queue contains all items waiting to be processed by the leBleStack
    * queueCommand() adds an item to this queue
    * processNextCommand() fetch an item from this queue
    */
    @NonNull
    private final Queue<BleCommand> mCmdQueue = new ConcurrentLinkedQueue<>();

    /*
    * This map contains all Callable (functions) to call once a command from mCmdQueue has been started
    * Theses maps are linked -> a command in the queue has a callback
    * queueCommand() fill this map with incoming Callable
    * processNextCommand() removes the Callable from this map and calls it
    */
    private final Map<BleCommand, Callable<Void>> mCmdCallbackMap = new ConcurrentHashMap<>();

    //-------------------------------------------------------------------------------------------- Directly defined callbacks part

    /*
    * Direct `callback` have been added to BLE commands in order to execute the desired method to any incoming message.
    * Those callbacks are attached to a specific UUID. Each time an incoming ble event is triggered, those callbacks must check whether the incoming response
    * characteristic's object has to be processed by them or not.
    */
    /*
    * This map contains all GATT callbacks methods for a specific UUID and ResponseType
    * each callback is linked to a GATT characteristic
    * each callback is linked to a ResponseType
    */
    @NonNull
    private final Map<UUID,
            ConcurrentHashMap<BleGattResponse.ResponseType,
                    OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer>>
            > mGattCharacteristicCallbackMap = new ConcurrentHashMap<>();

    /*
    * This map contains all GATT callbacks methods for a specific UUID
    */
    @NonNull
    private final Map<UUID,
            OnBleCharacteristicDescriptorChanged<CharDescWritten.CCCDValue, Integer>
            > mGattDescriptorCallbackMap = new ConcurrentHashMap<>();

    // A command processor which execute the BLE command in the mCmdQueue
    @NonNull
    private final BleCommandProcessor mCmdProcessor = new BleCommandProcessor();

    // This Handler is used to stop the connection after a defined period of time
    @NonNull
    private final Handler mHandler = new Handler();

    private BleServiceObserver.ConnectionState mConnectionState = BleServiceObserver.ConnectionState.GATT_DISCONNECTED;
    private BleServiceObserver.BleAdapterState mAdapterState = BleServiceObserver.BleAdapterState.ADAPTER_STATE_OFF;
    /**
     * This is set from the start of a command until its GATT callback calls commandFinished().
     * While it is set, queued commands wait.
     */
    private boolean mIsProcessingCmd = false; // This value stores the information that we are currently processing a command

    //-------------------------------------------------------------------------------------------- Gatt Callback management

    /*
     * This class regroups all incoming event linked to GATT
     * This callback is the main event provider for this service
     * Once an event has been catched, another class is called to dispatch the event if needed to any BleServiceObserver
     * Some methods are also processed directly in here
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // an alternative method to know if we are notified or indicated
            BluetoothGattDescriptor desc = characteristic.getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);
            // The notification or indication choice comes from the locally cached CCCD value. The
            // event is dropped in these cases: the descriptor is missing, its value is null or not
            // exactly two bytes, or its first byte matches neither enable value. Then neither a
            // direct callback nor an observer sees it. Notifications are not queued commands, so
            // commandFinished() is not called here.
            if (desc != null) {
                byte[] value = desc.getValue();
                if (value != null) {
                    if (desc.getValue().length == 2) {
                        if (desc.getValue()[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) {
                            if (!callingDirectCallback(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_NOTIFIED, BluetoothGatt.GATT_SUCCESS))
                                handleBleCallback(gatt, new CharValueNotified(characteristic), BluetoothGatt.GATT_SUCCESS);
                        } else if (desc.getValue()[0] == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]) {
                            if (!callingDirectCallback(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_INDICATED,BluetoothGatt.GATT_SUCCESS))
                                handleBleCallback(gatt, new CharValueIndicated(characteristic), BluetoothGatt.GATT_SUCCESS);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Bonding is started before dispatch. The failed operation is still reported with its
            // error status and is not retried here.
            handleInsufficientAuthentication(gatt, status);
            if (!callingDirectCallback(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_READ, status))
                handleBleCallback(gatt, new CharValueRead(characteristic), status);
            // Each read, write, descriptor write, MTU and RSSI callback ends the command in
            // flight. This is what releases the queue for the next command.
            commandFinished();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            handleInsufficientAuthentication(gatt, status);
            if (!callingDirectCallback(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_WRITTEN, status))
                handleBleCallback(gatt, new CharValueWritten(characteristic), status);
            commandFinished();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connection counts only when the stack reports success while this service is still
            // in GATT_CONNECTING. A STATE_CONNECTED arriving in any other state is ignored, or
            // only logged if its status is an error.
            if (newState == BluetoothProfile.STATE_CONNECTED && (mConnectionState == BleServiceObserver.ConnectionState.GATT_CONNECTING) && (status == BluetoothGatt.GATT_SUCCESS)) {
                Logger.dbg("onConnectionStateChange() > -> Now connected to GATT server");

                // No need for the disconnection timeout anymore. Disable it
                mHandler.removeCallbacks(mStopConnRunnable);

                // We successfully connected, proceed with service discovery
                notifyConnectionState(gatt, BleServiceObserver.ConnectionState.GATT_CONNECTED);
                mConnected = true;

                // Service discovery waits 250 ms after connecting, or 1600 ms when the device is
                // already bonded.
                int delay = 250;
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    // Bonded devices get a longer delay before the service discovery
                    delay = 1600;
                }

                // Also add a small delay which is recommended. This make sure that the stack is ready to do service discovery
                Logger.dbg("onConnectionStateChange() > waiting " + delay + "[ms]...");

                final int finalDelay = delay;
                // The runnable is posted on mHandler, which is bound to the thread that
                // constructed the service, so discovery runs there and not on the GATT callback
                // thread. The check inside skips discovery if close() has dropped mBluetoothGatt
                // in the meantime.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Discover services
                        if (mBluetoothGatt!= null && mBluetoothGatt.getDevice() != null) {
                            Logger.dbg("onConnectionStateChange() > -> service lookup timeout");
                            servicesLookup();
                        }
                    }
                }, finalDelay);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt server has been disconnected or the user disconnected on purpose. Close the connection
                Logger.dbg("onConnectionStateChange() >  -> Disconnected from GATT server, code=%d", status);

                // The GATT connection is now disconnected. No need for the timeout
                mHandler.removeCallbacks(mStopConnRunnable);

                // Clear the command queue
                clearPendingCommands();
                //Create and notify a disconnection
                BleServiceObserver.ConnectionState state = BleServiceObserver.ConnectionState.GATT_DISCONNECTED.setStatusCode(status);
                // When mUserDisconnected is set, this notification also calls close(). close()
                // unregisters the receivers and drops mBluetoothGatt, so the reconnect check below
                // relies on the gatt argument, not the field.
                notifyConnectionState(gatt, state);
                // The queue was cleared above, and the command in flight will get no GATT
                // callback. Resetting the busy flag lets the next queueCommand() start at once.
                mIsProcessingCmd = false;

                // mInitialConnection is only set when shouldAutoConnect() returned true at connect
                // time. In that case mUserDisconnected is false, so mBluetoothGatt is still open
                // and connect() takes its reuse branch.
                if (mInitialConnection && gatt.getDevice() != null) {
                    connect(gatt.getDevice().getAddress(), BLE_CONN_MAX_TIMEOUT); // Connect again
                }

            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Some error happened, display the log
                Logger.err("onConnectionStateChange() > Error (0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));
            }
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval,
                                        int latency, int timeout, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The values are in raw units: interval counts 1.25 ms steps and timeout counts 10
                // ms steps. For example, interval 24 is 30 ms and timeout 500 is 5000 ms. Latency
                // is a count of connection events.
                Logger.dbg("onConnectionUpdated() > Connection parameters updated (interval: " + (interval * 1.25) + "ms, latency: " + latency + ", timeout: " + timeout * 10 + "ms)");
            } else if (status == 59) { // 0x3b: unacceptable connection interval
                Logger.err("onConnectionUpdated() > status: Unacceptable connection interval, interval: " + interval + ", latency: " + latency + ", timeout: " + timeout);
                Logger.wrn("onConnectionUpdated() > Connection parameters update failed with status: UNACCEPT CONN INTERVAL (0x3b)" + " (interval: " + (interval * 1.25) + "ms, latency: " + latency + ", timeout: " + timeout * 10 + "ms)");
            } else {
                Logger.err("onConnectionUpdated() > status: " + status + ", interval: " + interval + ", latency: " + latency + ", timeout: " + timeout);
                Logger.wrn("onConnectionUpdated() > Connection parameters update failed with status " + status + " (interval: " + (interval * 1.25) + "ms, latency: " + latency + ", timeout: " + timeout * 10 + "ms)");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleInsufficientAuthentication(gatt, status);
            // The lookup uses the owning characteristic's UUID, so any descriptor written on a
            // characteristic with a registered callback is parsed as a CCCD. When a callback
            // exists, observers receive no CharDescWritten event.
            OnBleCharacteristicDescriptorChanged<CharDescWritten.CCCDValue, Integer> callback =
                    mGattDescriptorCallbackMap.get(descriptor.getCharacteristic().getUuid());
            if (callback != null) {
                Logger.dbg("onDescriptorWrite() > A direct callback method has been found and will be called...");
                // Get the CCCD value
                short s = ByteBuffer.wrap(descriptor.getValue()).order(ByteOrder.LITTLE_ENDIAN).getShort();

                // Parse the event
                switch (s) {
                    // The CCCD is read as a little-endian 16-bit value. For example, bytes {0x01,
                    // 0x00} give 1 (notifications), {0x02, 0x00} give 2 (indications) and {0x03,
                    // 0x00} give 3 (both). getShort() needs at least two bytes in the descriptor
                    // value.
                    case 0x0: callback.setCCCDValue(CharDescWritten.CCCDValue.NOTIF_IND_DISABLED); break;
                    case 0x1: callback.setCCCDValue(CharDescWritten.CCCDValue.NOTIFICATIONS_ENABLED); break;
                    case 0x2: callback.setCCCDValue(CharDescWritten.CCCDValue.INDICATIONS_ENABLED); break;
                    case 0x3: callback.setCCCDValue(CharDescWritten.CCCDValue.NOTIF_IND_ENABLED); break;
                    default:  callback.setCCCDValue(CharDescWritten.CCCDValue.UNKNOWN); break;
                }

                callback.setStatus(status);
                callback.call();
            } else {
                Logger.dbg("callingDirectCallback() > NO direct callback method has been found !!! -> onGATTResponse event use instead !");
                handleBleCallback(gatt, new CharDescWritten(descriptor), status);
            }

            commandFinished();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.dbg("onMtuChanged() > MTU changed to: " + mtu);
            } else {
                Logger.err("onMtuChanged() > Error: " + status + ", mtu: " + mtu);
            }

            commandFinished();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handleBleCallback(gatt, new RemoteRssiRead(rssi), status);
            commandFinished();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Service discovery succeed
                // Check if we are in a discovery state and notify
                if (mConnectionState == BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERING) {
                    notifyConnectionState(gatt, BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERED);
                } else {
                    Logger.err("onServicesDiscovered() > Error: Device not in GATT_SERVICE_DISCOVERING State...");
                }

            } else {
                Logger.wrn("onServicesDiscovered() > Error when discovering services");
                notifyConnectionError(gatt, BleServiceObserver.ConnectionErrorState.GATT_SERVICES_DISCOVERED_ERROR);
            }
        }
    };

    //-------------------------------------------------------------------------------------------- Varius broadcast receiver

    private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
        @SuppressLint("SwitchIntDef")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                Logger.dbg("[Broadcast] Action received: %s, state changed to %s (code=%d) - previous state: %s",
                        action, BleManager.AdapterStateToString(state), state, BleManager.AdapterStateToString(prevState));

                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        // OFF is reported only once. It is skipped when the state is already OFF,
                        // and when the broadcast's previous state was OFF (a missing extra counts
                        // as OFF). Observers also get GATT_DISCONNECTED, which closes the GATT
                        // object when the disconnection counts as user-initiated.
                        if (mAdapterState != BleServiceObserver.BleAdapterState.ADAPTER_STATE_OFF && prevState != BluetoothAdapter.STATE_OFF) {
                            mAdapterState = BleServiceObserver.BleAdapterState.ADAPTER_STATE_OFF;
                            notifyAdapterState(mAdapterState);
                            notifyConnectionState(mBluetoothGatt, BleServiceObserver.ConnectionState.GATT_DISCONNECTED);
                        }
                        break;
                    }

                    case BluetoothAdapter.STATE_ON: {
                        if (mAdapterState != BleServiceObserver.BleAdapterState.ADAPTER_STATE_ON) {
                            mAdapterState = BleServiceObserver.BleAdapterState.ADAPTER_STATE_ON;
                            notifyAdapterState(mAdapterState);
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        if (mAdapterState != BleServiceObserver.BleAdapterState.ADAPTER_STATE_TURNING_ON) {
                            mAdapterState = BleServiceObserver.BleAdapterState.ADAPTER_STATE_TURNING_ON;
                            notifyAdapterState(mAdapterState);
                        }
                        break;
                    }
                    // TURNING_OFF is tracked so that a following OFF is not suppressed, but
                    // observers are not told about it.
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        if (mAdapterState != BleServiceObserver.BleAdapterState.ADAPTER_STATE_TURNING_OFF) {
                            mAdapterState = BleServiceObserver.BleAdapterState.ADAPTER_STATE_TURNING_OFF;
                            // No need to call the observers
                        }
                        break;
                    }
                }
            }
        }
    };

    // Catch the BLE_BOND_STATE_CHANGE event send by the OS (from Broadcast)
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            // Bond changes are only forwarded for the device of the current GATT object.
            // Broadcasts for other devices, or arriving with no open GATT object, are ignored.
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                if (device != null && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {

                    Logger.dbg(String.format("Bond state changed for device '%s', state=%d, new=%d",
                            device.getName(), previousBondState, bondState));

                    // Notify BleServiceObserver
                    switch (bondState) {
                        // BOND_BONDING is reported to observers as BONDING_REQUIRED.
                        case BluetoothDevice.BOND_BONDING:
                            Logger.dbg("Bonding required for device '%s'", device.getName());
                            notifyBondingState(mBluetoothGatt, BleServiceObserver.BondingState.BONDING_REQUIRED);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Logger.dbg("Device '%s' bonded", device.getName());
                            notifyBondingState(mBluetoothGatt, BleServiceObserver.BondingState.BONDED);
                            break;
                        // Any other value, including the -1 used when the extra is missing,
                        // becomes BONDED_NONE.
                        default:
                            Logger.dbg("Device '%s' not bonded", device.getName());
                            notifyBondingState(mBluetoothGatt, BleServiceObserver.BondingState.BONDED_NONE);
                            break;
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mPairingRequestBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                if (device != null && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                    final int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
                    Logger.dbg("[Broadcast] Action received: " + BluetoothDevice.ACTION_PAIRING_REQUEST + ", pairing variant: " + BleManager.pairingVariantToString(variant) + " (" + variant + ")");
                }
            }
        }
    };

    //-------------------------------------------------------------------------------------------- Runnable

    // This runnable will stop the current connection if it does not succeed in a defined period of time
    // This runnable is useful when a device takes too much time to connect
    // Or even a out of range devices
    private final Runnable mStopConnRunnable = new Runnable() {
        public void run() {
            // The timeout only acts while still connecting. Success and disconnection also remove
            // this runnable, so this guards against states reached another way.
            if (mConnectionState != BleServiceObserver.ConnectionState.GATT_CONNECTING) {
                return;
            }
            Logger.wrn("Connection timeout reached. Cancel the current connection");
            notifyConnectionError(mBluetoothGatt, BleServiceObserver.ConnectionErrorState.GATT_CONN_TIMEOUT);
            // disconnect() marks the disconnection as user-initiated, so the GATT object is closed
            // once GATT_DISCONNECTED is reached.
            disconnect(); // Cancel the current connection
        }
    };

    //-------------------------------------------------------------------------------------------- Public methods

    //-------------------------------------------- Disconnect

    /**
     * Disconnect from the connected GATT server
     */
    public void disconnect() {
        disconnect(true);
    }

    //-------------------------------------------- Disconnect or close a connection

    /**
     * Disconnects or closes the connexion
     * If there is a GATT connexion it disconnect it and notify listener with ConnectionError
     * If there is no connexion (several asks from user or whatever), close GATT
     */
    private void disconnect(boolean userDisconnected) {
        // Set this value to the parameter given
        mUserDisconnected = userDisconnected;
        // Clearing mInitialConnection stops the automatic reconnection in
        // onConnectionStateChange().
        mInitialConnection = false;

        // With no GATT object, nothing is cleared or notified, but the two flags above have
        // already been reset.
        if (mBluetoothGatt == null) {
            Logger.wrn("BluetoothAdapter not initialized. Ignore disconnect request!");
            return;
        }

        // Clear the command queue
        clearPendingCommands();

        // Clear bluetooth cache if enabled
        if (mClearBluetoothCache) {
            Logger.dbg("Clearing device's cache...");
            // The cache is cleared before gatt.disconnect(), while the GATT object is still open.
            this.clearBluetoothGattCache(mBluetoothGatt);
        }

        // Is the bluetooth adapter is off, no disconnection is needed
        if (!mAdapterState.equals(BluetoothAdapter.STATE_OFF)) {

            //Notify the service that we are disconnecting
            notifyConnectionState(mBluetoothGatt, BleServiceObserver.ConnectionState.GATT_DISCONNECTING);

            // Force disconnection only if we have not been already disconnected
            boolean needForceDisconnection = mConnected;

            Logger.dbg("disconnect() > -> gatt.disconnect()");
            // Disconnect asked, it will notify listener via onConnectionStateChange()
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

            // A connection that was never established is reported as GATT_DISCONNECTED right here.
            // An established one is reported later through onConnectionStateChange(). Because
            // mUserDisconnected is true, that notification closes the GATT object.
            if (!needForceDisconnection || mBluetoothGatt == null) {
                // Disconnection already done or the GATT has not been initialized, notify listeners
                notifyConnectionState(mBluetoothGatt, BleServiceObserver.ConnectionState.GATT_DISCONNECTED);
                Logger.dbg("disconnect() > Disconnected");
            }
        } else {
            Logger.dbg("Bluetooth adapter is OFF ! Nothing to do here...");
        }
    }

    //-------------------------------------------- Callback function management

    //--------- Add direct callback on an specific BLE event
    /**
     * Add or insert a callback method for a specific BLE event
     * On an incoming BLE event, the corresponding callback will be called
     * A method will not be called on another event even if it's on the same UUID and same characteristic !
     *
     * @param ch characteristic to quote for the event
     * @param type the event to listen
     * @param callback the callback to insert
     */
    private void addCallbackForCharacteristic(BluetoothGattCharacteristic ch,
                                              BleGattResponse.ResponseType type,
                                              OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer> callback) {

        if(ch != null) {
            // Each UUID and response type holds one callback, and a new registration replaces the
            // previous one. Characteristics sharing a UUID also share entries.
            Map<BleGattResponse.ResponseType, OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer>> respCallableMap =
                    mGattCharacteristicCallbackMap.get(ch.getUuid());
            if (respCallableMap == null) {
                respCallableMap = new ConcurrentHashMap<>();
            }
            respCallableMap.put(type, callback);
            Logger.dbg("addCallbackForCharacteristic() > respCallableMap's size: " + respCallableMap.values().size());
            mGattCharacteristicCallbackMap.put(ch.getUuid(), (ConcurrentHashMap) respCallableMap);
        }
    }

    //--------- Perform a direct callback
    /**
     * For a specific GATT callback call the directly defined delegate to a `characteristic` UUID
     *
     * @param ch the characteristic for which an event took place
     * @param type the type of event triggered
     * @param status the corresponding GATT status returned
     */
    private boolean callingDirectCallback(BluetoothGattCharacteristic ch,
                                          BleGattResponse.ResponseType type,
                                          Integer status) {
        // When a direct callback is found, it replaces the observer notification for that event. A
        // true result tells the caller to skip handleBleCallback().
        Map<BleGattResponse.ResponseType, OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer>> respCallableMap =
                mGattCharacteristicCallbackMap.get(ch.getUuid());

        if (respCallableMap != null) {
            OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer> callable =
                    respCallableMap.get(type);
            if (callable != null) {
                Logger.dbg("callingDirectCallback() > A direct callback method has been found and will be called...");
                callable.setCharacteristic(ch);
                callable.setStatus(status);
                callable.call();
                return true;
            }
        }
        Logger.dbg("callingDirectCallback() > NO direct callback method has been found !!!");
        return false;
    }

    //--------- Command management -> Send command to target device

    /**
     * Clear the queue of all commands pending
     */
    public void clearPendingCommands() {
        // Only the queue is cleared. A command already in flight still waits for its GATT
        // callback, and mIsProcessingCmd is left untouched.
        mCmdQueue.clear();
        Logger.dbg("All commands have been cleared");
    }

    /**
     * Processes the next pending command
     * The next item will not be processed until the current command has finished
     */
    private synchronized void processNextCommand() {
        // Only one command is in flight at a time. The flag is cleared by commandFinished(),
        // either from the matching GATT callback or right after a rejected command.
        if (mIsProcessingCmd) {
            Logger.wrn("The BLE stack is currently busy");
            return;
        }
        // The command and its callback are taken together. The callback is removed from the map
        // even when the command is then rejected, so it never runs for a failed start.
        BleCommand cmd = mCmdQueue.poll();
        // No command to process
        if (cmd == null) {
            Logger.dbg("No more command to process");
            return;
        }

        // There is one command left to process. First get the callback if there is one
        Callable<Void> callback = mCmdCallbackMap.remove(cmd);
        Logger.dbg("Processing next cmd %s", cmd);

        // Ready to process the next command
        mIsProcessingCmd = true;
        // The busy flag is set before the processor runs. A queueCommand() made from the start
        // callback re-enters this lock and only enqueues.
        CommandStatus status = mCmdProcessor.processCommand(cmd);
        if (status == CommandStatus.Valid) {
            Logger.dbg("Command in progress, wait to be completed...");
            if (callback != null) {
                try {
                    Logger.dbg("Calling the callback method ...");
                    // The callback runs once the command has been started, not once the device
                    // answers. Exceptions from it are logged and do not stop the queue.
                    callback.call(); // call the current callback to proceed...
                } catch (Exception e) {
                    Logger.err("Exception raised when trying to call the callback method ! " +
                            "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        } else {
            Logger.dbg(String.format("Command error, status is '%s'", status.name()));
            // Error, notify observers. Get the corresponding device which cause an error
            BluetoothDevice device = getDeviceFromGatt(mBluetoothGatt);
            // Notify the command error to the observers
            for (BleServiceObserver o: mObservers) {
                o.onCommandError(device, cmd, status);
            }
            // A rejected command ends at once, and the next command starts within this same call.
            // A run of rejected commands is therefore drained recursively on one stack.
            commandFinished();
        }
    }

    /**
     * General function which is called when a command is finished processing
     * This function will cleanup some information and start the next command
     */
    private synchronized void commandFinished() {
        Logger.dbg("Ready for the next command, len=%02d", mCmdQueue.size());
        mIsProcessingCmd = false; // ready to process next command
        processNextCommand(); // check if we have one command waiting
    }

    //--------- Device info & GATT object

    /**
     * Retrieve the corresponding device in the given BluetoothGatt object
     * @param gatt null pointer accepted
     * @return return the device if this BluetoothGatt contains one otherwise null
     */
    private BluetoothDevice getDeviceFromGatt(BluetoothGatt gatt) {
        return gatt != null ? gatt.getDevice() : null;
    }

    //--------- Enable Service Changed indications

    // Try to enable service changed notifications for this bonded device
    // Return true when service changed notifications are enabled, false otherwise
    private boolean ensureServiceChangedEnabled() {
        if (mBluetoothGatt == null) {
            return false;
        }

        BluetoothDevice device = getDeviceFromGatt(mBluetoothGatt);

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }

        BluetoothGattService gas = mBluetoothGatt.getService(GattAttributes.GENERIC_ATTRIBUTE_SERVICE);
        if (gas == null) {
            return false;
        }

        BluetoothGattCharacteristic serviceChangedCharacteristic = gas.getCharacteristic(GattAttributes.SERVICE_CHANGED_CHARACTERISTIC);
        if (serviceChangedCharacteristic == null) {
            return false;
        }

        Logger.dbg("Service Changed characteristic found on a bonded device");
        return internalEnableIndications(serviceChangedCharacteristic);
    }

    /**
     * Ask the Bluetooth Gatt class to enable indications on this
     * {@link BluetoothGattCharacteristic}
     *
     * @param serviceChangedCharacteristic
     *            the service changed characteristic
     */
    private boolean internalEnableIndications(
            BluetoothGattCharacteristic serviceChangedCharacteristic) {
        if (mBluetoothGatt == null || serviceChangedCharacteristic == null) {
            return false;
        }

        // check characteristic property
        int properties = serviceChangedCharacteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            return false;
        }
        Logger.dbg("internalEnableIndications() > gatt.setCharacteristicNotification(" + serviceChangedCharacteristic.getUuid() + ", true)");

        final BluetoothGattDescriptor descriptor = serviceChangedCharacteristic
                .getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);
        if (descriptor != null) {
            Logger.dbg("internalEnableIndications() > Enabling indications for " + serviceChangedCharacteristic.getUuid());
            // queueCommand() will enqueue the command -> this operation will take place after the other writings
            queueCommand(new WriteDescValue(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE), null);
            return true;
        }
        return false;
    }

    //-------------------------------------------- Observer broadcast

    /**
     * Notify all registered BleServiceObserver of a BleAdapter state change
     * @param state the new BleAdapter state
     */
    @SuppressLint("SwitchIntDef")
    private void notifyAdapterState(@NonNull BleServiceObserver.BleAdapterState state) {
        for (BleServiceObserver o: mObservers) {
            o.onAdapterStateChanged(state);
        }
    }

    /**
     * Notify all registered BleServiceObserver of a BLE bonding state change on BluetoothDevice
     * @param gatt The device which state has changed, if null, another message will be displayed
     * @param state the new BLE bonding state
     */
    @SuppressLint("SwitchIntDef")
    private void notifyBondingState(BluetoothGatt gatt, @NonNull final BleServiceObserver.BondingState state) {
        // Get the corresponding device
        final BluetoothDevice device = getDeviceFromGatt(gatt);
        for (BleServiceObserver o: mObservers) {
            o.onBondingStateChanged(device, state);
        }
    }

    /**
     * Notify all registered BleServiceObserver of a connection error on BluetoothDevice
     * @param gatt The device which threw the error, if null, another message will be displayed
     * @param errorState the corresponding state that threw the error
     */
    @SuppressLint("SwitchIntDef")
    private void notifyConnectionError(BluetoothGatt gatt, @NonNull BleServiceObserver.ConnectionErrorState errorState) {
        Logger.wrn("Connection error: " + errorState.name());

        // Get the corresponding device which cause an error
        BluetoothDevice device = getDeviceFromGatt(gatt);
        // Notify the connection error to the observers

        for (BleServiceObserver o: mObservers) {
            o.onConnectionError(device, errorState);
        }
    }

    /**
     * Notify all registered BleServiceObserver of a connection state change on BluetoothDevice
     * @param gatt The device which state has changed, if null, another message will be displayed
     * @param state the new connection state
     */
    @SuppressLint("SwitchIntDef")
    private void notifyConnectionState(BluetoothGatt gatt, @NonNull BleServiceObserver.ConnectionState state) {
        // Repeated states are suppressed, so observers see each transition once.
        if (state != mConnectionState) {
            // Keep track of the current state
            mConnectionState = state;
            if (state == BleServiceObserver.ConnectionState.GATT_DISCONNECTED) {
                // Reset the connection information
                mConnected = false;
                mBluetoothDeviceAddress = null;

                // A user-initiated disconnection ends in close(). A lost connection keeps the GATT
                // object so that connect() can reuse it.
                if(mUserDisconnected) {
                    Logger.dbg("notifyConnectionState() > Disconnected !");
                    close();
                } else {
                    // If the user has not disconnect the BLE Gatt connection, the Gatt can be still alive
                    Logger.dbg("notifyConnectionState() > Connection lost !");
                }
            }

            // Get the corresponding device
            BluetoothDevice device = getDeviceFromGatt(gatt);

            // Notify the connection state to the observers
            for (BleServiceObserver o: BleService.this.mObservers) {
                o.onConnectionStateChanged(device, state);
            }
        }
    }

    /**
     * Find the BleService supported services of connected device
     */
    private void servicesLookup() {
        Logger.dbg(" - Service discovering started");
        // The state goes to DISCOVERING before discoverServices(), so onServicesDiscovered()
        // accepts the result however fast it arrives. A GATT object must exist here; the only
        // shown caller checks for it first.
        notifyConnectionState(mBluetoothGatt, BleServiceObserver.ConnectionState.GATT_SERVICES_DISCOVERING);
        mBluetoothGatt.discoverServices();
    }

    /**
     * GATT Response event handler method
     *
     * @param gatt the underlying gatt object
     * @param event the incoming ble event
     * @param status the corresponding incoming error code
     */
    private void handleBleCallback(@NonNull BluetoothGatt gatt, @NonNull BleGattResponse event, int status) {
        // A non-success status goes to onGattError(), a success to onGattResponse(). Each observer
        // gets exactly one of the two.
        boolean isError = status != BluetoothGatt.GATT_SUCCESS;
        // Get device from gatt
        BluetoothDevice device = getDeviceFromGatt(gatt);
        if (isError) {
            Logger.wrn("Handle error response '%s', error code '%d'", event.type(), status);
            for (BleServiceObserver o : mObservers) {
                o.onGattError(device, event, status);
            }
        } else {
            Logger.dbg("Handle success response '%s'", event.type().name());
            for (BleServiceObserver o : mObservers) {
                o.onGattResponse(device, event);
            }
        }
    }

    /**
     * Handle GATT_INSUFFICIENT_AUTHENTICATION (0x05) by bonding to the device
     *
     * @param gatt the underlying gatt object
     * @param status the corresponding incoming error code
     */
    private void handleInsufficientAuthentication(BluetoothGatt gatt, int status) {
        // This only acts on GATT_INSUFFICIENT_AUTHENTICATION. Bonding is started only from
        // BOND_NONE; an ongoing bonding or an existing bond is left alone.
        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION && gatt != null) {
            Logger.wrn("handleInsufficientAuthentication() > status: GATT_INSUFFICIENT_AUTHENTICATION");

            // First character did not work due to insufficient authentication. Bonding the device should resolve this.
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                Logger.dbg("handleInsufficientAuthentication() > Trying to bond to the device " + gatt.getDevice().getAddress() + " ...");
                // Observers will be notified
                createBond(gatt.getDevice());
                return;
            }

            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                Logger.dbg("handleInsufficientAuthentication() > Already bonding ...");
                return;
            }

            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.err("handleInsufficientAuthentication() > Device already bonded !!! " +
                        "Should not get here `GATT_INSUFFICIENT_AUTHENTICATION` status !");
            }
        }
    }

    //-------------------------------------------------------------------------------------------- Public methods

    /**
     * Initialize the Bluetooth manager and adapter used by this service
     * @param context the context used to register the broadcast receivers
     * @return true if the initialization succeeded, false otherwise
     */
    public boolean initialize(@NonNull Context context) {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.wrn("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is re-read on each call. The context is stored only on success; connect()
        // uses it to register receivers and for connectGatt().
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.wrn("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        mContext = context;
        Logger.dbg("initialize() > All broadcastReceiver registered !");
        return true;
    }

    /**
     * Connect to the GATT server hosted by the BLE device at the given address
     *
     * @param address The device address of the destination device.
     * @param timeoutMs Timeout for the connection. 0 to disable
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(@Nullable final String address, int timeoutMs) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.wrn("connect() > BluetoothAdapter not initialized or unspecified address. " +
                    "Ignore connect request!");
            return false;
        }

        if (mConnected) {
            Logger.dbg("connect() > Already connected!");
            return true;
        }

        Logger.dbg("connect() > Connection request to device '%s'.", address);

        synchronized (mLock) {
            if (mBluetoothGatt != null) {
                // This path reconnects after a drop. When mInitialConnection is set, the same
                // BluetoothGatt is reconnected instead of recreated. The flag is cleared first, so
                // a second drop does not trigger another attempt. No connection timeout is
                // scheduled on this path.
                if (mInitialConnection) {
                    mInitialConnection = false;
                    Logger.dbg("connect() > Connecting...");
                    // The state is set directly because onConnectionStateChange() accepts the
                    // coming STATE_CONNECTED only while in GATT_CONNECTING.
                    notifyConnectionState(mBluetoothGatt, BleServiceObserver.ConnectionState.GATT_CONNECTING);
                    mConnectionState = BleServiceObserver.ConnectionState.GATT_CONNECTING;
                    mBluetoothGatt.connect();
                    return true;
                } else {
                    // Any other existing GATT object is closed before a new one is created. A 200
                    // ms pause follows before connecting again. The broadcast receivers stay
                    // registered from the earlier connection.
                    Logger.dbg("connect() > gatt.close()");
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    try {
                        Logger.dbg("connect() > wait(200)");
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            } else {
                // Register needed broadcast receiver only when bluetoothGatt is initialized
                try {
                    mContext.registerReceiver(mBluetoothAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                } catch (RuntimeException e) {
                    Logger.err("BluetoothAdapter.ACTION_STATE_CHANGED could not be registered as Broadcast Receiver...");
                }
                try {
                    mContext.registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                    Logger.dbg("connect() > All Broadcast Receiver handled !");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                } catch (RuntimeException e) {
                    Logger.err("BluetoothDevice.ACTION_BOND_STATE_CHANGED could not be registered as Broadcast Receiver...");
                }
            }
        }

        mBluetoothDeviceAddress = address;

        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Logger.wrn(e.getMessage());
            return false;
        }

        boolean autoConnect = this.shouldAutoConnect();

        // Store the initial connection information and user disconnection info
        if (autoConnect) {
            mInitialConnection = true;
        }
        // With the default shouldAutoConnect() of false, every disconnection counts as
        // user-initiated. Reaching GATT_DISCONNECTED then closes the GATT object and unregisters
        // the receivers.
        mUserDisconnected = !autoConnect;

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Logger.dbg("connect() > -> Connecting to BluetoothGatt...");

        // Connect with the device's GATT callback
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        // The command processor runs every queued command against this GATT object. close() resets
        // it to null.
        mCmdProcessor.setGatt(mBluetoothGatt);
        notifyConnectionState(mBluetoothGatt, BleServiceObserver.ConnectionState.GATT_CONNECTING);

        // Check the timeout parameter
        if (timeoutMs < 0 || timeoutMs > BLE_CONN_MAX_TIMEOUT) {
            // incoherent value, replace by the max allowed connection timeout
            timeoutMs = BLE_CONN_MAX_TIMEOUT;
        }

        Logger.dbg(" - Connection timeout set to %d ms", timeoutMs);

        // Set a connection timeout, stop listening if the connection has not succeeded in a defined interval
        mHandler.removeCallbacks(mStopConnRunnable);
        // removeCallbacks() above ensures at most one timeout is pending, even when connect() is
        // called repeatedly.
        if (timeoutMs != 0) {
            mHandler.postDelayed(mStopConnRunnable, timeoutMs);
        }

        return true;
    }

    //-------------------------------------------- Access to attributes

    /**
     * Return the current BLE GATT connection state
     * @return The current BLE GATT connection state
     */
    public BleServiceObserver.ConnectionState connectionState() {
        return mConnectionState;
    }

    /**
     * Return the current BLE adapter state
     * @return The current BLE adapter state
     */
    public BleServiceObserver.BleAdapterState adapterState() {
        return mAdapterState;
    }

    /**
     * Add a callback called when the value of the given {@link BluetoothGattCharacteristic}
     * is read, notified or indicated.
     *
     * @param characteristic Characteristic to act on.
     * @param callback method to call on the incoming value
     */
    public void addOnBleCharacteristicChangedListener(final BluetoothGattCharacteristic characteristic,
                                                      OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer> callback) {
        // The same callback is registered for read, notified and indicated. A later registration
        // for one of these types replaces it only for that type.
        this.addCallbackForCharacteristic(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_READ, callback);
        this.addCallbackForCharacteristic(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_NOTIFIED, callback);
        this.addCallbackForCharacteristic(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_INDICATED, callback);
    }

    /**
     * Add callback when a BluetoothGattCharacteristic value has been written or updated
     * @param characteristic to write
     * @param callback method to call when value is written
     */
    public void addOnBleCharacteristicWrittenListener(final BluetoothGattCharacteristic characteristic,
                                                      OnBleCharacteristicChanged<BluetoothGattCharacteristic, Integer> callback) {
        this.addCallbackForCharacteristic(characteristic, BleGattResponse.ResponseType.GATT_CHAR_VALUE_WRITTEN, callback);
    }

    /**
     * Allow to add a delegate method which will be called when a descriptor of the provided characteristic has been written (CCCD included)
     *
     * @param characteristic characteristic whose descriptor is written
     * @param callback to call when write has been performed
     */
    public void addOnCharacteristicDescriptorChangedListener(final BluetoothGattCharacteristic characteristic,
                                                             OnBleCharacteristicDescriptorChanged<CharDescWritten.CCCDValue, Integer> callback) {
        if(characteristic != null) {
            Logger.dbg("addWrittenDescriptorCallback() > ...");
            mGattDescriptorCallbackMap.put(characteristic.getUuid(), callback);
        }
    }

    /**
     * Clears internal Ble Gatt cache of a specific device
     * @param gatt device which cache must be reset, the current one if null
     */
    public void clearBluetoothGattCache(@Nullable BluetoothGatt gatt) {
        synchronized (mLock) {
            BluetoothGatt targetGatt = gatt != null ? gatt : mBluetoothGatt;
            if (targetGatt != null) {
                try {
                    // BluetoothGatt.refresh() is hidden, call it by reflection
                    Method refreshMethod = targetGatt.getClass().getMethod("refresh");
                    if (refreshMethod != null) {
                        boolean refreshed = ((Boolean) refreshMethod.invoke(targetGatt)).booleanValue();
                        if(refreshed)
                            Logger.dbg(" - BluetoothGatt.refresh() called successfully...");
                        else
                            Logger.dbg(" - Impossible to call BluetoothGatt.refresh() !!!");
                    }
                } catch (Exception e) {
                    Logger.dbg(" - clearBluetoothGattCache failed ! Exception: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Clear all attached observers
     */
    public void clearObservers() {
        Logger.dbg("Clear all observers");
        mObservers.clear();
    }

    /**
     * This is where GATT closure takes place.
     *
     * When we are done using GATT server.
     */
    public void close() {
        // Unregister the different broadcast receivers
        try {
            // This falls back to the application context when initialize() was never called. The
            // catch keeps close() going, so the GATT object is still closed.
            if (mContext == null) {
                mContext = getApplicationContext();
            }
            mContext.unregisterReceiver(mBondingBroadcastReceiver);
            mContext.unregisterReceiver(mBluetoothAdapterStateReceiver);
        } catch (Exception e) {
            Logger.err(String.format(Locale.getDefault(), "Exception while unregistering %s. Exception message: %s",
                    e.getClass(), e.getLocalizedMessage()));
            // Just ignore, we do not want to stop the execution of this function
        }

        if (mBluetoothGatt == null) {
            return;
        }

        synchronized (mLock) {
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                Logger.err("mBluetoothGatt.close() Exception: " + e.getLocalizedMessage());
            }

            // Reset fields
            mBluetoothGatt = null;
            mCmdProcessor.setGatt(null);
            mBluetoothDeviceAddress = null;
            // The state is reset directly, so observers are not told of this transition.
            mConnectionState =  BleServiceObserver.ConnectionState.GATT_DISCONNECTED;
            mInitialConnection = false;
            mConnected = false;
        }
    }

    /**
     * Disable the clearing of the internal Ble Gatt cache when disconnecting
     */
    public void disableAutomaticBluetoothCacheClearing() {
        mClearBluetoothCache = false;
    }

    /**
     * Enable the clearing of the internal Ble Gatt cache when disconnecting
     */
    public void enableAutomaticBluetoothCacheClearing() {
        mClearBluetoothCache = true;
    }

    /**
     * Return the corresponding object of the connected device
     * @return Get the connected BluetoothDevice
     */
    public BluetoothDevice getConnectedDevice() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice();
    }

    /**
     * Get the corresponding device address
     * @return the address of the connected device
     */
    @Nullable
    public String getDeviceAddress() {
        String address = null;
        // The address is returned only while it matches the device of the open GATT object. It is
        // null after a disconnection or close().
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothDeviceAddress != null
                && mBluetoothDeviceAddress.compareTo(mBluetoothGatt.getDevice().getAddress()) == 0) {
            address = mBluetoothDeviceAddress;
        }
        return address;
    }

    /**
     * Retrieves a {@link BluetoothGattService} from the GATT device
     * @param uuid The UUID of the service to retrieve.
     * @return A {@link BluetoothGattService} if supported, null otherwise
     */
    @Nullable
    public BluetoothGattService getSupportedGattService(final UUID uuid) {
        if (mBluetoothGatt == null) return null;
        if(uuid==null) return null;

        return mBluetoothGatt.getService(uuid);
    }

    @NonNull
    public List<BluetoothGattService> getSupportedGattServices() {
        // An empty list is returned when there is no GATT object.
        if (mBluetoothGatt == null) return new ArrayList<>(0);
        return mBluetoothGatt.getServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * For a given Bluetooth device, start a bonding process to ask for
     * keys exchange.
     * @param device the BluetoothDevice object which has to be bonded
     * @return true if bonding has started, false otherwise
     */
    public boolean createBond(@NonNull BluetoothDevice device) {

        // This returns false without starting anything when the device is already bonded or
        // bonding.
        if (device.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED) {
            Logger.dbg("createBond() > Create bond request on already bonded device...");
            return false;
        }

        if (device.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDING) {
            Logger.dbg("createBond() > A bonding process is already active...");
            return false;
        }

        Logger.dbg("createBond() > Start pairing...");

        Logger.dbg("createBond() > device.createBond()");
        boolean result = device.createBond();

        if (!result) {
            Logger.wrn("Creating bond failed");
        }

        return result;
    }

    /**
     * Return true if any BLE adapter is available on the Android device
     * @return true if any BLE adapter is available, false otherwise
     */
    public boolean isBleAdapterReady() {
        // Bluetooth enabled
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Return true if the device is connected
     * @return true if the given device is connected, false otherwise
     */
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given BLE device, the app must call this method to ensure resources are released properly.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Get the number of pending command which has been added by the `queueCommand()` method
     * @return the current number of pending command waiting to be processed
     */
    public int pendingCommands() {
        return mCmdQueue.size();
    }

    /**
     * Main function to be used in order to send a bluetooth command to the connected device
     * A command is a BleCommand object which will be later executed and eventually an
     * associated callback which is called once the command has been successfully started.
     *
     * @param cmd the BLE command to queue
     * @param rsp a Callable (function) which will be called once the command has been successfully started
     */
    public synchronized void queueCommand(@NonNull BleCommand cmd, @Nullable Callable<Void> rsp) {
        // queue the new command
        mCmdQueue.add(cmd);
        // Callbacks are keyed by the command object. Two commands that compare equal share one
        // entry, and the later callback replaces the earlier one.
        if (rsp != null) {
            // register the callback to this command
            mCmdCallbackMap.put(cmd, rsp);
        }
        Logger.dbg("Command queued: %s", cmd);
        Logger.dbg(" - %02d commands to process, ready=%s", mCmdQueue.size(), !mIsProcessingCmd);

        // When idle, processing starts right away. Otherwise the command waits until
        // commandFinished() runs.
        if (!mIsProcessingCmd) {
            // not processing so process
            processNextCommand();
        }
    }

    /**
     * Register a new observer
     * @param observer class who will be called on different events same as
     *                 {@link BleServiceObserver#onGattResponse}
     */
    public void registerObserver(@NonNull BleServiceObserver observer) {
        Logger.dbg("Register '%s' as observer", observer.toString());
        if(!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    /**
     * Request a Bluetooth connection with a certain GATT connection priority level / Bluetooth connection mode.
     * @param connectionPriority CONNECTION_PRIORITY_BALANCED = 0, CONNECTION_PRIORITY_HIGH = 1, CONNECTION_PRIORITY_LOW_POWER = 2
     * @return true if operation has been set, false otherwise
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestConnectionPriority(int connectionPriority) {
        // This must only be called while a GATT object exists.
        return mBluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    /**
     * Enable or disable the verbose display mode
     * @param verbose whether the service should display information result
     */
    public void setVerbose(boolean verbose) {
        Logger.setVerbose(verbose);
    }

    /**
     * Indicates whether the Android bluetooth stack should reconnect to the device when it is disconnected easily.
     * @return true if the connection should be automatically set, otherwise false
     */
    public boolean shouldAutoConnect() {
        // Subclasses may override this to return true. connect() then sets mInitialConnection and
        // treats disconnections as not user-initiated, which gives one reconnection attempt after
        // a drop.
        return false;
    }

    /**
     * Unregister an existing observer or an unregistered observer. In the case the observer
     * has not been registered before or has been removed because of an disconnected event,
     * no effects are processed
     * @param obs {@link BleServiceObserver} to remove
     */
    public void unregisterObserver(BleServiceObserver obs) {
        Logger.dbg("Unregister observer '%s'", obs.toString());
        mObservers.remove(obs);
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}
