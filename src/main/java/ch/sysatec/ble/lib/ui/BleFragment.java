/*
 * Base fragment that connects to the BleService supplied by its host activity and to a
 * DiscoveredEntity passed in its arguments. newInstance packs the entity into the argument bundle,
 * onCreate requires it and unpacks it, and onAttach fetches the service through the activity's
 * BleServiceInterface. Between onResume and onPause the fragment is registered as the service's
 * observer, and onResume at once replays the current connection state to itself. Apart from the
 * service re-fetch in onGattResponse, the observer callbacks are empty, so subclasses override the
 * ones they need.
 */
package ch.sysatec.ble.lib.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.core.BleServiceObserver;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.scanner.DiscoveredEntity;

/**
 * Base class for all fragments starting BLE activity.
 */
public class BleFragment extends Fragment implements BleServiceObserver {

    /**
     * Bundle key used by newInstance to store the entity and by onCreate to read it back.
     */
    public static final String KEY_ENTITY = "lib_key_entity";

    /**
     * Set from the host activity in onAttach, and fetched again in onResume or onGattResponse
     * while still null; it is null-checked before each use because the activity may return null.
     */
    protected BleService mBleService;
    protected DiscoveredEntity mEntity;

    /**
     * Creates the subclass by reflection, so clazz needs an accessible no-argument constructor.
     * Any failure, including a missing constructor, is swallowed and null is returned, so callers
     * must check the result before adding the fragment.
     */
    public static <T extends BleFragment> T newInstance(final DiscoveredEntity entity,
                                                        final Class<T> clazz) {
        try {
            T frag = clazz.newInstance();
            Bundle args = new Bundle();
            args.putSerializable(KEY_ENTITY, entity);
            frag.setArguments(args);
            return frag;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so the service handle is already set when the fragment is created.
        // A host activity that lacks BleServiceInterface fails here with a ClassCastException.
        mBleService = getBleService();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so onCreate and the entity read are
        // not repeated. onAttach still runs again and refreshes mBleService from the new activity.
        setRetainInstance(true);

        // Missing arguments or a missing entity abort creation. The check accepts a value of any
        // type, so anything other than a DiscoveredEntity stored under the key fails only at the
        // cast below.
        if (getArguments() == null || getArguments().get(KEY_ENTITY) == null)
            throw new IllegalArgumentException("Fragment '" + getClass().getName() +
                    "' has invalid fragment arguments.");

        mEntity = (DiscoveredEntity) getArguments().getSerializable(KEY_ENTITY);
    }

    private BleService getBleService() {
        try {
            // Only the cast is guarded; its exception is replaced by one that names the required
            // interface.
            return ((BleServiceInterface) getActivity()).getBleService();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement the 'BleServiceInterface'.");
        }
    }

    /**
     * Empty default, as are the other callbacks below.
     */
    @Override
    public void onAdapterStateChanged(@NonNull final BleAdapterState state) {

    }

    @Override
    public void onBondingStateChanged(@NonNull final BluetoothDevice device,
                                      @NonNull final BondingState state) {
    }

    @Override
    public void onConnectionStateChanged(final BluetoothDevice device,
                                         @NonNull final ConnectionState state) {
    }

    @Override
    public void onConnectionError(@NonNull final BluetoothDevice device,
                                  @NonNull final ConnectionErrorState state) {

    }

    @Override
    public void onGattError(@NonNull final BluetoothDevice device,
                            @NonNull final BleGattResponse response, final int status) {

    }

    @Override
    public void onGattResponse(@NonNull final BluetoothDevice device,
                               @NonNull final BleGattResponse response) {

        // Re-establish the link with the BleService if it is missing.
        if (mBleService == null)
            mBleService = getBleService();

    }

    @Override
    public void onCommandError(@NonNull final BluetoothDevice device,
                               @NonNull final BleCommand command, @NonNull final CommandStatus status) {

    }

    /**
     * Pairs with the registration in onResume, so service callbacks arrive only while the fragment
     * is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Disconnect from the service's state dispatcher.
        if (mBleService != null)
            mBleService.unregisterObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connect to the service's state dispatcher.
        if (mBleService == null)
            mBleService = getBleService();
        // After registering, a synthetic onConnectionStateChanged carries the service's current
        // device and state, so a subclass learns about changes that happened while it was paused.
        if (mBleService != null)
            mBleService.registerObserver(this);

        // Set the connection state
        if (mBleService != null)
            onConnectionStateChanged(mBleService.getConnectedDevice(),
                    mBleService.connectionState());
    }
}
