package com.ralvenex.myco.barcodescanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * The BarcodeScanner class provides methods that control the barcode scanner of the device.
 * Requests are sent as intents to the barcode scanner service. Scan results are delivered to a
 * {@link ScanListener}, either for a single request via {@link #scan(ScanSettings, ScanListener)} or
 * for a registered listener via {@link #registerScanListener(ScanSettings, ScanListener)}.
 * </pre>
 */
public final class BarcodeScanner
{
    /**
     * Action to cancel an ongoing scan.
     */
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_CANCEL_SCAN = BarcodeScanner.PACKAGE_NAME + ".ACTION_CANCEL_SCAN";
    /**
     * Intent to query the barcode service configuration.
     */
    static final String ACTION_GET_CONFIGURATION = BarcodeScanner.PACKAGE_NAME + ".ACTION_GET_CONFIGURATION";

    /**
     * Action to register a ScanListener.
     */
    static final String ACTION_REGISTER_LISTENER = BarcodeScanner.PACKAGE_NAME + ".ACTION_REGISTER_LISTENER";

    /**
     * Use to issue a request to start barcode scanning.
     */
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_START_SCAN = BarcodeScanner.PACKAGE_NAME + ".ACTION_START_SCAN";

    /**
     * Use to issue a request to initialize the service.
     */
    static final String ACTION_START_SCANNER_SERVICE = BarcodeScanner.PACKAGE_NAME + ".ACTION_START_SCANNER_SERVICE";

    /**
     * Action to unregister a ScanListener.
     */
    static final String ACTION_UNREGISTER_LISTENER = BarcodeScanner.PACKAGE_NAME + ".ACTION_UNREGISTER_LISTENER";

    /**
     * This key carries two types: a String class name from the configuration request, and a
     * ComponentName from register and unregister. getComponentClassFromIntent and
     * getComponentNameFromIntent each read only one of them.
     */
    private static final String EXTRA_COMPONENT_NAME = BarcodeScanner.PACKAGE_NAME + ".extra.COMPONENT_NAME";

    /**
     * The static getters below read these same keys back from a received intent, so a key renamed
     * here must match on both sides.
     */
    private static final String EXTRA_SCAN_UUID = BarcodeScanner.PACKAGE_NAME + ".extra.SCAN_UUID";
    private static final String EXTRA_PACKAGE_NAME = BarcodeScanner.PACKAGE_NAME + ".extra.PACKAGE_NAME";
    private static final String EXTRA_SCAN_RESULT_MESSENGER = BarcodeScanner.PACKAGE_NAME + ".extra.SCAN_RESULT_MESSENGER";
    private static final String EXTRA_SCAN_RESULT_RECEIVER = BarcodeScanner.PACKAGE_NAME + ".extra.SCAN_RESULT_RECEIVER";
    private static final String EXTRA_CONFIGURATION_RESULT_RECEIVER = BarcodeScanner.PACKAGE_NAME + ".extra.CONFIGURATION_RESULT_RECEIVER";

    private static final String EXTRA_SCAN_CONFIGURATION = BarcodeScanner.PACKAGE_NAME + ".extra.SCAN_CONFIGURATION";
    /**
     * Defines that a hardware scanner is available.
     */
    private static final String BARCODE_SCANNER_HARDWARE_FEATURE = "com.ralvenex.hardware.BARCODE_SCANNER";

    // Defines that a software scanner is available.
    private static final String BARCODE_SCANNER_SOFTWARE_FEATURE = "com.ralvenex.software.BARCODE_SCANNER";

    static final String LOG_TAG = "BarcodeScanner";

    /**
     * Package of the intent receiver.
     */
    static final String PACKAGE_NAME = "com.ralvenex.myco.barcodescanner";
    /**
     * Easy access to already registered receivers to support conditional registration.
     * Entries are added on registration and removed on unregistration.
     */
    private static final Map<ComponentName, ScanResultReceiver> REGISTERED_RECEIVERS = new ConcurrentHashMap<>();
    /*
     * Application context.
     */
    private final Context mContext;

    /**
     * Starts the barcode scanner service.
     * @param context valid context used to start the service.
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public static void trigger(@NonNull final Context context)
    {
        // Unlike the instance methods, this does not check isAvailable and does not catch
        // SecurityException, so a missing permission reaches the caller.
        final Intent intent = new Intent();
        intent.setAction(ACTION_START_SCANNER_SERVICE);
        intent.setPackage(PACKAGE_NAME);
        context.startService(intent);
    }

    /**
     * Creates a BarcodeScanner instance.
     * @param context the application context of which is used to send requests.
     */
    public BarcodeScanner(@NonNull final Context context)
    {
        // Keeping the application context means an Activity passed in is not held by this
        // instance.
        mContext = context.getApplicationContext();
    }

    /** Returns the used component class name of a received intent.
     * @param savedIntent a received intent.
     *
     * @return the component class name of the intent or {@code null} if not available.
     */
    @Nullable
    public static String getComponentClassFromIntent(@NonNull Intent savedIntent)
    {
        // For intents from register or unregister this returns null, because there the extra is a
        // ComponentName and getStringExtra yields null for a value of another type.
        return savedIntent.getStringExtra(EXTRA_COMPONENT_NAME);
    }

    /** Returns the used component name of a received intent.
     * @param savedIntent a received intent while using the {@link #registerScanListener(ScanSettings, ScanListener)}
     *                    to identify the used {@link ComponentName}.
     *
     * @return the component name of the intent or {@code null} if not available.
     */
    @Nullable
    @RequiresApi(
            api = Build.VERSION_CODES.TIRAMISU)
    public static ComponentName getComponentNameFromIntent(@NonNull Intent savedIntent)
    {
        // The typed getParcelableExtra overload exists only from API 33, hence the RequiresApi.
        // For a configuration request this extra is a String, so the result is null.
        return savedIntent.getParcelableExtra(EXTRA_COMPONENT_NAME, ComponentName.class);
    }

    /**
     * Returns the ResultReceiver of a configuration request.
     * @param savedIntent an intent that contains information necessary to extract the result receiver.
     * @return a ResultReceiver instance or {@code null} if not available.
     */
    @Nullable
    @RequiresApi(
            api = Build.VERSION_CODES.TIRAMISU)
    public static ResultReceiver getConfigurationResultReceiverFromIntent(@NonNull Intent savedIntent)
    {
        try
        {
            // Any exception while reading the extra is turned into null, including a
            // ClassCastException when it holds another type. Callers therefore only need to test
            // for null.
            return savedIntent.getParcelableExtra(EXTRA_CONFIGURATION_RESULT_RECEIVER);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns a Messenger instance for use in other processes.
     * @param savedIntent an intent that contains information necessary to extract the messenger.
     * @return a Messenger instance or {@code null} if not available.
     */
    @Nullable
    @RequiresApi(
            api = Build.VERSION_CODES.TIRAMISU)
    public static Messenger getMessengerFromIntent(@NonNull Intent savedIntent)
    {
        return savedIntent.getParcelableExtra(EXTRA_SCAN_RESULT_MESSENGER, Messenger.class);
    }

    /** Returns the used package name of a received intent.
     * @param savedIntent a received intent to identify the used package.
     *
     * @return the package name of the intent or {@code null} if not available.
     */
    @Nullable
    public static String getPackageNameFromIntent(@NonNull Intent savedIntent)
    {
        return savedIntent.getStringExtra(EXTRA_PACKAGE_NAME);
    }

    /**
     * Returns the ResultReceiver of a scan request.
     * @param savedIntent an intent that contains information necessary to extract the result receiver.
     * @return a ResultReceiver instance or {@code null} if not available.
     */
    @Nullable
    @RequiresApi(
            api = Build.VERSION_CODES.TIRAMISU)
    public static ResultReceiver getResultReceiverFromIntent(@NonNull Intent savedIntent)
    {
        try
        {
            // As above, failures while reading or unmarshalling map to null instead of
            // propagating.
            return savedIntent.getParcelableExtra(EXTRA_SCAN_RESULT_RECEIVER, ResultReceiver.class);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the used {@link ScanSettings} of a received intent.
     *
     * @param savedIntent a received intent.
     *
     * @return the scan setting of the intent or {@code null} if not available.
     */
    @Nullable
    @RequiresApi(
            api = Build.VERSION_CODES.TIRAMISU)
    public static ScanSettings getScanSettingsFromIntent(@NonNull Intent savedIntent)
    {
        final Bundle bundle = savedIntent.getExtras();
        if (bundle != null)
        {
            // This must be set before the first read, because the bundle unparcels lazily and
            // needs a class loader that can find ScanSettings.
            bundle.setClassLoader(ScanSettings.class.getClassLoader());

            return bundle.getParcelable(EXTRA_SCAN_CONFIGURATION, ScanSettings.class);
        }
        return null;
    }

    /**
     * Returns the scan UUID from an intent that can be used to cancel scans with.
     * @param savedIntent a received intent.
     * @return the UUID of the scan or {@code null}.
     * @see #cancelScan(UUID)
     */
    @Nullable
    @RequiresApi(
            api = Build.VERSION_CODES.TIRAMISU)
    public static UUID getUuidFromIntent(@NonNull Intent savedIntent)
    {
        // The UUID travels as a ParcelUuid because UUID itself is not Parcelable; cancelScan
        // writes it in that form.
        final ParcelUuid parcelUuid = savedIntent.getParcelableExtra(EXTRA_SCAN_UUID, ParcelUuid.class);
        if (parcelUuid != null)
        {
            return parcelUuid.getUuid();
        }
        return null;
    }

    /**
     * Requests cancellation of the scan with the given UUID.
     * @param uuid the UUID of the scan to cancel.
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public void cancelScan(@NonNull UUID uuid)
    {
        final Intent intent = new Intent(ACTION_CANCEL_SCAN);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(EXTRA_SCAN_UUID, new ParcelUuid(uuid));
        try
        {
            // The started component is ignored and a SecurityException is dropped. The caller gets
            // no sign of whether the cancel request reached the service.
            mContext.startService(intent);
        }
        catch (SecurityException ex)
        {
            // Requires granting a permission to the calling package
        }
    }

    /**
     * Returns a boolean that indicates whether barcode scanning is available on the device.
     *
     * @return {@code true} if it's available otherwise {@code false}.
     */
    public boolean isAvailable()
    {
        /*
         * 1)  Check if it's a supported device by its Build.PRODUCT name.
         * 2)  Check if the feature "com.ralvenex.hardware.BARCODE_SCANNER" is available
         * 3)  OR if the feature "com.ralvenex.software.BARCODE_SCANNER" is available
         */

        // check 1)
        String currentDevice = Build.PRODUCT;
        // A Build.PRODUCT prefix match alone makes the scanner count as available, even when
        // neither feature is declared.
        boolean isAvailable = currentDevice.startsWith("SH2") || currentDevice.startsWith("metaxy");

        final PackageManager packageManager = mContext.getPackageManager();

        // check 2)
        boolean systemFeatureHardware = packageManager.hasSystemFeature(BarcodeScanner.BARCODE_SCANNER_HARDWARE_FEATURE);

        // check 3)
        boolean systemFeatureSoftware = packageManager.hasSystemFeature(BarcodeScanner.BARCODE_SCANNER_SOFTWARE_FEATURE);

        // Any one of the three checks is enough. scan, registerScanListener and getConfiguration
        // each call this first and return false when it fails.
        return systemFeatureHardware || systemFeatureSoftware || isAvailable;
    }

    /**
     * Queries the barcode service configuration.
     * The specified {@link ConfigurationReceiver} implementation will receive the result.
     *
     * @param receiver a valid receiver that will receive the configuration payload.
     * @return {@code true} if the request is being processed otherwise {@code false}.
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean getConfiguration(@NonNull ConfigurationReceiver receiver)
    {
        // The cast picks the private String overload. A bare null would be ambiguous with the
        // ComponentName overload and would not compile.
        return getConfiguration((String) null, receiver);
    }

    /**
     * Queries the barcode service configuration for the given component.
     *
     * @param componentName the component whose class name is sent with the request.
     * @param receiver a valid receiver that will receive the configuration payload.
     * @return {@code true} if the request is being processed otherwise {@code false}.
     * @see #getConfiguration(ConfigurationReceiver)
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean getConfiguration(@NonNull final ComponentName componentName,
                                    @NonNull final ConfigurationReceiver receiver)
    {
        // Only the class name is sent. The package part of componentName is dropped and, unlike in
        // registerScanListener, is not checked against this package.
        return getConfiguration(componentName.getClassName(), receiver);
    }

    /**
     * Register a {@link ScanListener} receiving decoding results.
     * @param scanSettings {@link ScanSettings} to define the scan behaviour.
     * @param listener valid {@link ScanListener} receiving broadcasted decoding results.
     *
     * @return {@code true} if successful, {@code false} otherwise.
     * @see #registerScanListener(ScanSettings, ScanListener, Handler)
     */
    @SuppressWarnings({"SameReturnValue", "BooleanMethodIsAlwaysInverted"})
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener listener)
    {
        // Deliver results on the main thread by default.
        return registerScanListener(scanSettings, listener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Register a {@link ScanListener} receiving decoding results on the given handler.
     * @param scanSettings {@link ScanSettings} to define the scan behaviour.
     * @param listener valid {@link ScanListener} receiving broadcasted decoding results.
     * @param handler the handler the results are delivered on.
     *
     * @return {@code true} if successful, {@code false} otherwise.
     * @see #registerScanListener(ScanSettings, ScanListener, Handler, ComponentName)
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings,
                                        @NonNull final ScanListener listener,
                                        @NonNull final Handler handler)
    {
        // Register for all components of this package.
        return registerScanListener(scanSettings, listener, handler, new ComponentName(mContext, "*"));
    }

    /**
     * Sends a scan request. The provided {@link ScanListener} instance will receive the decoding results.
     *
     * @param scanSettings the {@link ScanSettings} to define the scan behaviour.
     * @param listener   receives the scan responses.
     * @return {@code true} if successful, {@code false} otherwise.
     * @see #scan(ScanSettings, ScanListener, Handler)
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "SameReturnValue"})
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean scan(@NonNull final ScanSettings scanSettings, @NonNull final ScanListener listener)
    {
        // Deliver results on the main thread by default.
        return scan(scanSettings, listener, new Handler(Looper.getMainLooper()));
    }

    /**
     * @param listener a valid listener that should be unregistered.
     * @return {@code true} if {@code listener} has been unregistered otherwise {@code false}.
     *
     * @see #unregisterScanListener(ScanListener, ComponentName)
     */
    @SuppressWarnings("WeakerAccess")
    public boolean unregisterScanListener(@NonNull final ScanListener listener)
    {
        // This must be the same "*" component that registerScanListener(ScanSettings,
        // ScanListener, Handler) uses, because REGISTERED_RECEIVERS is looked up by ComponentName
        // equality. A listener registered for a specific component needs the two-argument overload
        // with that component.
        return unregisterScanListener(listener, new ComponentName(mContext, "*"));
    }

    /**
     * Queries the barcode service configuration.
     * Note that no scan listeners need to be registered for this to work, and the specified
     * {@link ConfigurationReceiver} instance will receive the result.
     *
     * @return {@code true} if the request is being processed otherwise {@code false}.
     * @see #getConfiguration(ConfigurationReceiver)
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    private boolean getConfiguration(@Nullable String scanListenerClass,
                                     @NonNull final ConfigurationReceiver receiver)
    {
        if (!isAvailable())
        {
            return false;
        }

        final Intent intent = new Intent(ACTION_GET_CONFIGURATION);
        intent.setPackage(PACKAGE_NAME); // Explicitly set the receiver.
        intent.putExtra((EXTRA_PACKAGE_NAME), mContext.getPackageName());
        // Tells the service which package sent the request.
        if (scanListenerClass != null)
        {
            intent.putExtra(EXTRA_COMPONENT_NAME, scanListenerClass);
        }

        // The result comes back through this receiver object carried in the intent;
        // getConfigurationResultReceiverFromIntent reads it back.
        ConfigurationResultReceiver resultReceiver = new ConfigurationResultReceiver(receiver);
        intent.putExtra(EXTRA_CONFIGURATION_RESULT_RECEIVER, resultReceiver);

        try
        {
            // Unlike scan and registerScanListener, there is no system-only resolve check here.
            // true only means startService started a service, not that a configuration will
            // arrive.
            return mContext.startService(intent) != null;
        }
        catch (SecurityException ex)
        {
            // Requires granting a permission to the calling package
            return false;
        }
    }

    /**
     * Register a {@link ScanListener} that shall receive the decoding results in a different component.
     * @param scanSettings {@link ScanSettings} to define the scan behaviour.
     * @param listener valid {@link ScanListener} receiving broadcasted decoding results.
     * @param componentName the component of this package the listener is registered for.
     *
     * @see #registerScanListener(ScanSettings, ScanListener, Handler, ComponentName)
     */
    @SuppressWarnings("SameReturnValue")
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings,
                                        @NonNull final ScanListener listener,
                                        @NonNull final ComponentName componentName)
    {
        // Deliver results on the main thread by default.
        return registerScanListener(scanSettings, listener, new Handler(Looper.getMainLooper()), componentName);
    }

    /**
     * Starts the barcode scanner service.
     * @see #trigger(Context)
     */
    @RequiresPermission("com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public void trigger()
    {
        trigger(mContext);
    }

    /**
     * Registers a {@link ScanListener} for the given component with the barcode scanner service.
     *
     * @param scanSettings to apply to this listener.
     * @param listener     that receives the scan responses.
     * @param handler      the handler the results are delivered on.
     * @param componentName the component of this package the listener is registered for.
     * @return {@code true} if the listener has been registered otherwise {@code false}.
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean registerScanListener(@NonNull final ScanSettings scanSettings,
                                        @NonNull final ScanListener listener,
                                        @NonNull final Handler handler,
                                        @NonNull final ComponentName componentName)
    {
        // This is checked before the package check and the service lookup, so an unavailable
        // device returns false without building an intent.
        if (!isAvailable())
        {
            return false;
        }

        // The wildcard component built from mContext always passes. A component of another package
        // is refused before anything is sent.
        if (!componentName.getPackageName().equals(mContext.getPackageName()))
        {
            // Avoid listeners from different apps.
            return false;
        }

        // The handler decides which thread the listener receives results on.
        ScanResultReceiver receiver = new ScanResultReceiver(handler, listener);

        final Intent intent = new Intent(ACTION_REGISTER_LISTENER);
        intent.setPackage(PACKAGE_NAME); // Explicitly set the receiver.
        intent.putExtra(EXTRA_SCAN_CONFIGURATION, scanSettings);
        // Registration sends a Messenger rather than the receiver itself. unregisterScanListener
        // later sends the Messenger of the receiver stored for the same component.
        intent.putExtra(EXTRA_SCAN_RESULT_MESSENGER, (receiver.asMessenger()));
        // For a wildcard registration the class part of this component is "*".
        intent.putExtra(EXTRA_COMPONENT_NAME, componentName);

        // Only resolve the service among system packages.
        if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY) == null)
        {
            // No system package provides a matching service, so nothing is started and nothing is
            // stored.
            return false;
        }

        boolean started = false;
        try
        {
            started = mContext.startService(intent) != null;
        }
        catch (SecurityException ex)
        {
            // Requires granting a permission to the calling package
        }
        if (started)
        {
            // The receiver is stored only after a successful start. The map is static and shared
            // by all instances in the process. A later registration for the same component
            // replaces the stored receiver, so afterwards only the later listener can be
            // unregistered.
            REGISTERED_RECEIVERS.put(componentName, receiver);
        }

        return started;
    }

    /**
     * Sends a barcode scan request. The provided {@link ScanListener} receives the scan responses
     * on the given handler.
     *
     * @param scanSettings to apply to this request.
     * @param listener     that shall receive the scan responses.
     * @param handler      the handler the results are delivered on.
     * @return {@code true} if the request has been sent otherwise {@code false}.
     * @see #scan(ScanSettings, ScanListener)
     */
    @RequiresPermission(value = "com.ralvenex.myco.barcodescanner.permission.START_SCAN")
    public boolean scan(@NonNull final ScanSettings scanSettings,
                        @NonNull final ScanListener listener,
                        @NonNull final Handler handler)
    {
        if (!isAvailable())
        {
            return false;
        }

        final Intent intent = new Intent(ACTION_START_SCAN);
        intent.setPackage(PACKAGE_NAME); // Explicitly set the receiver.
        intent.putExtra(EXTRA_SCAN_CONFIGURATION, scanSettings);

        // A one-shot scan puts the receiver itself into the intent and does not store it, so there
        // is nothing to unregister afterwards.
        ScanResultReceiver resultReceiver = new ScanResultReceiver(handler, listener);
        intent.putExtra(EXTRA_SCAN_RESULT_RECEIVER, resultReceiver);

        intent.putExtra((EXTRA_PACKAGE_NAME), mContext.getPackageName());
        // Tells the service which package sent the request.

        // Only resolve the service among system packages.
        if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY) == null)
        {
            // service not found.
            return false;
        }

        try
        {
            final ComponentName startedComponent = mContext.startService(intent);
            // A null component means no service was started.
            return startedComponent != null;
        }
        catch (SecurityException ex)
        {
            // Requires granting a permission to the calling package.
            return false;
        }
    }

    /**
     * Unregister the listener to stop receiving scan responses.
     * @param listener A scan response listener that will no longer receive scan responses.
     * @param componentName the component the listener has been registered for.
     * @return {@code true} if {@code listener} has been unregistered otherwise {@code false}.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean unregisterScanListener(@NonNull final ScanListener listener, @NonNull final ComponentName componentName)
    {
        // The lookup is by component only; the listener check below decides whether this caller
        // may unregister.
        ScanResultReceiver receiver = REGISTERED_RECEIVERS.get(componentName);

        if (receiver != null)
        {
            // This is a reference comparison: only the same listener instance that was registered
            // is accepted, and an equal but different object is refused.
            if (listener != receiver.getScanListener())
            {
                // The current listener must be denied when trying to unregister a different listener from the same component name.
                receiver = null;
            }
        }
        if (receiver == null)
        {
            return false;
        }

        final Intent intent = new Intent(ACTION_UNREGISTER_LISTENER);
        intent.setPackage(PACKAGE_NAME); // Explicitly set the receiver.
        intent.putExtra(EXTRA_SCAN_RESULT_MESSENGER, receiver.asMessenger());
        intent.putExtra(EXTRA_COMPONENT_NAME, componentName);

        // Only resolve the service among system packages.
        if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_SYSTEM_ONLY) == null)
        {
            // service not found.
            return false;
        }

        boolean started = false;
        try
        {
            started = mContext.startService(intent) != null;
        }
        catch (SecurityException ex)
        {
            // Requires granting a permission to the calling package
        }

        if (started)
        {
            // The entry is removed only when the unregister request was started. After a failure
            // it stays, so the same call can be repeated.
            REGISTERED_RECEIVERS.remove(componentName);
        }

        return started;
    }
}
