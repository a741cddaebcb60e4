package com.dorsaza.app.digistatgateway.manager.app

import android.content.Context
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.manager.connection.ConnectionManager
import com.dorsaza.app.digistatgateway.manager.keepalive.KeepAliveManager
import com.dorsaza.app.digistatgateway.manager.userinput.UserInputManager
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.manager.WearableManager
import com.brirotro.sdk.app.AppListener
import com.brirotro.sdk.auth.AuthBootstrap
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.bluetooth.BluetoothListener
import com.brirotro.sdk.bootstrap.AuthCallback
import com.brirotro.sdk.bootstrap.AuthListener
import com.brirotro.sdk.bootstrap.Bootstrap
import com.brirotro.sdk.bootstrap.BootstrapListener
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.core3.WakeLockController
import com.brirotro.sdk.core3.WeakObserverSet
import com.brirotro.sdk.dataset.DeviceEventPublisher
import com.brirotro.sdk.dataset.WearableDatasetSender
import com.brirotro.sdk.demo.DemoManager
import com.brirotro.sdk.errors.BluetoothException
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.event2.MessageDispatcher
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message3.ExtraMessage
import com.brirotro.sdk.notification.NotificationController
import com.brirotro.sdk.schedule.WearableScheduleService
import com.brirotro.sdk.settings.SettingsBootstrap
import com.brirotro.sdk.util5.DeviceUtils
import com.brirotro.sdk.util5.EqualityWeakReference

/**
 * Connects the managers to the message dispatcher ([MessageDispatcher]) by registering itself as a listener and
 * subscribing to messages.
 */
class AppManager(ctx: Context) : ManagerLifecycle, BootstrapListener, BluetoothListener, ChannelListener, WriterListener {

    /**
     * Track the responses sent from the gateway and call the appropriate handlers to update the Wearable SDK.
     */
    override fun onSuccess(command: String, msg: WearableMessage) {

        val gs = msg.body
        // Only a successful GetSettings_RS body updates the enabled params and battery alarms; any
        // other body or a failed reply is ignored.
        if (msg.success && gs is GetSettings_RS) {
            val params = gs.enabledParams
            wearableManager.paramsConfiguration.replaceAll(params)
            bluetoothListener.setBatteryAlarms(gs.wearableBatteryAlarms)
        }
    }

    /**
     * Logs the server messages and the failed commands.
     */
    override fun onFailure(command: String, msg: WearableMessage) {

        // Only General_RS is treated as a plain server message; every other command reaching here
        // is logged as a failure.
        if (command == "General_RS") {
            Logs.debug(TAG, "server says: ${msg.error}")
        } else {
            Logs.warn(TAG, "${msg.command} failed: ${msg.error}")
        }
    }

    /**
     * Finalizes bootstrap process and updates running components.
     *
     * @param [self] Bootstrap process
     */
    override fun onBootstrapCompleted(self: Bootstrap) {

        Logs.info(TAG, "bootstrap: completed")
        // Drops any pending ExtraMessage, such as the one pushed by onBootstrapFailed, now that
        // bootstrap succeeded.
        MessageBus.removeById(ExtraMessage.typeId)
        wearableManager.statusReporter.requestUpdate()

        wearableManager.removeListener(datasetCache)
        wearableManager.removeListener(userInputManager)
        wearableManager.addListener(datasetCache)
        wearableManager.addListener(userInputManager)

        keepAliveManager.onAlarm()
        datasetCache.sendPhoneNumber(DeviceUtils.getPhoneNumber(context))

        // Set before notifying listeners, so onAppInitialized handlers already see initialized ==
        // true.
        initialized = true

        // Dead weak references are only collected here and removed after the loop. A listener that
        // throws is logged and does not stop the others from being notified.
        val ts = ArrayList<EqualityWeakReference<AppListener>>()
        for (t in listeners.observers) {

            try {
                val listener = t.get()
                if (listener == null) {
                    ts.add(t)
                } else {
                    listener.onAppInitialized(this)
                }
            } catch (ex: Exception) {
                Logs.error(WeakObserverSet.TAG, ex, "error while dispatching event")
            }

        }

        // not calling removeListener within the loop to avoid concurrent exception
        listeners.observers.removeAll(ts)
    }

    /**
     * Notifies the user and restarts the connection with the gateway.
     *
     * @param [self] Bootstrap process
     */
    override fun onBootstrapFailed(self: Bootstrap) {

        Logs.warn(TAG, "bootstrap: error")
        MessageBus.push(ExtraMessage(context.getString(R.string.bootstrap_failed), context.getString(R.string.check_configuration)))

        // restart the connection
        connectionManager.let {
            // Released before starting again, so the retry begins from a fresh connection.
            it.release()
            it.start()
        }
    }

    /**
     * Configures the discovery and notifies the drivers that Bluetooth is ready.
     */
    override fun onBluetoothReady() {

        val wearable = wearableManager

        wearable.discovery.apply {

            setDuration(60) // in seconds
            startPeriodicScan(60)
            wearable.removeListener(bluetoothListener) // avoid duplicate notifications
            wearable.removeListener(datasetCache)
            wearable.addListener(bluetoothListener)
            wearable.addListener(datasetCache)

            addListener(bluetoothListener)
        }

        messageBus.subscribe("WaveformsStatus_RQ", wearable)

        // Drivers are notified only after discovery is configured and the waveform subscription is
        // in place.
        wearable.drivers.forEach { it.value.onBluetoothReady() }
    }

    /**
     * Releases the discovery and notifies the drivers that Bluetooth went down.
     */
    override fun onBluetoothDown() {

        try {

            val wearable = wearableManager

            // If releasing discovery throws, the drivers and publishInitialState are skipped,
            // because they sit in the same try block.
            wearable.discovery.recoverScanners()
            wearable.drivers.forEach { it.value.onBluetoothDown() }

            bluetoothListener.publishInitialState(wearable.deviceManager)
        } catch (e: BluetoothException) {

            // ignorable error
        } catch (e: Exception) {

            Logs.error(TAG, e, "error while disabling bluetooth")
        }
    }

    /**
     * Marks the connection as established and notifies the listeners.
     */
    override fun onConnected(chan: IWriter) {

        connected = true
        // A new connection is not usable until bootstrap completes again; onBootstrapCompleted is
        // the only place that sets this back to true.
        initialized = false

        val ts = ArrayList<EqualityWeakReference<AppListener>>()
        for (t in listeners.observers) {

            try {
                val listener = t.get()
                if (listener == null) {
                    ts.add(t)
                } else {
                    listener.onConnected(this)
                }
            } catch (ex: Exception) {
                Logs.error(WeakObserverSet.TAG, ex, "error while dispatching event")
            }

        }

        // not calling removeListener within the loop to avoid concurrent exception
        listeners.observers.removeAll(ts)
    }

    /**
     * Marks the connection as lost, notifies the listeners and cancels the running bootstrap.
     */
    override fun onDisconnected(chan: IWriter) {

        connected = false
        initialized = false

        val ts = ArrayList<EqualityWeakReference<AppListener>>()
        for (t in listeners.observers) {

            try {
                val listener = t.get()
                if (listener == null) {
                    ts.add(t)
                } else {
                    listener.onDisconnected(this)
                }
            } catch (ex: Exception) {
                Logs.error(WeakObserverSet.TAG, ex, "error while dispatching event")
            }

        }

        // not calling removeListener within the loop to avoid concurrent exception
        listeners.observers.removeAll(ts)

        // Cancels a bootstrap still in progress for the lost connection; it is null if none was
        // ever started.
        bootstrap?.cancel()
    }

    lateinit var userInputManager: UserInputManager
    lateinit var connectionManager: ConnectionManager
    lateinit var keepAliveManager: KeepAliveManager

    lateinit var authManager: AuthBootstrap
    lateinit var settingsManager: SettingsBootstrap
    lateinit var scheduleManager: WearableScheduleService

    lateinit var demoManager: DemoManager

    /**
     * Bootstrap process: a chain of requests run upon connection.
     */
    var bootstrap: Bootstrap? = null

    val wearableManager: WearableManager
    val datasetCache: WearableDatasetSender

    val bluetoothListener: DeviceEventPublisher

    val messageBus: MessageDispatcher

    val notificationController: NotificationController
    val listeners = WeakObserverSet<AppListener>()

    /**
     * Whether the connection was established with the gateway or not.
     */
    var connected = false

    /**
     * Whether the connection with the gateway has been initialized or not, meaning that bootstrap process
     * completed successfully.
     */
    var initialized = false

    val preferences: PreferenceStore
    val wakeLock: WakeLockController

    val context: Context

    init {

        context = ctx
        wakeLock = WakeLockController(ctx)
        preferences = PreferenceStore(context)
        PreferenceStore.serial = preferences.readString("DeviceSerial", "")

        wearableManager = WearableManager(context)
        // Needs wearableManager.deviceManager, so it is built after wearableManager and then
        // registered on its config.
        bluetoothListener = DeviceEventPublisher(context, wearableManager.deviceManager)
        wearableManager.config.subscribeAll(bluetoothListener)
        datasetCache = WearableDatasetSender(context, wearableManager.paramsConfiguration)

        messageBus = MessageDispatcher()

        notificationController = NotificationController(context)
    }

    /**
     * Free the running services and the other OS resources.
     */
    override fun release() {

        // Mirrors the registration in start(); the same key and listener must be used in both.
        preferences.removeListener("WearableBatteryAlarmLevel", bluetoothListener)

        messageBus.clear()
        listeners.clear()

        notificationController.unregister()

        // All lateinit managers are assigned in start(). Calling release() before start() throws
        // UninitializedPropertyAccessException.
        connectionManager.release()
        wearableManager.release()

        userInputManager.release()
        keepAliveManager.release()
        authManager.release()
        settingsManager.release()
        scheduleManager.release()

        demoManager.release()
        datasetCache.unregisterPreferences()
    }

    /**
     * Creates and starts all the services, module by module.
     */
    override fun start() {

        preferences.addListener("WearableBatteryAlarmLevel", bluetoothListener)

        notificationController.register()

        // "*" routes every message here as well. GetSettings_RS also reaches userInputManager,
        // settingsManager and scheduleManager, each through its own subscription.
        messageBus.subscribe("*", this)
        messageBus.subscribe("CachedDatasetCommit_RS", datasetCache)
        listeners.addObserver(datasetCache)

        userInputManager = UserInputManager(context.applicationContext).apply {

            messageBus.subscribe("SendEvent_RS", this)
            messageBus.subscribe("GetSettings_RS", this)
            start()
        }

        keepAliveManager = KeepAliveManager(context.applicationContext).apply {

            messageBus.subscribe("KeepAlive_RS", this)
            start()
        }

        settingsManager = SettingsBootstrap(context).apply {

            messageBus.subscribe("GetSettings_RS", this)
            start()
        }

        authManager = AuthBootstrap().apply {

            // The settings step is linked as the successor before auth starts, so the chain order
            // is fixed before any request goes out.
            setNext(settingsManager)
            messageBus.subscribe("ClientAuth_RS", this)
            start()
        }

        // Closes the chain auth -> settings -> this object. It has no work of its own, so reaching
        // it means every earlier step succeeded.
        settingsManager.setNext(object : AuthCallback {

            /**
             * Internal chained object to go the next step in auth chain.
             */
            private var next: AuthCallback? = null

            override fun setNext(next: AuthCallback?) {
                this.next = next
            }

            override fun getNext(): AuthCallback? {
                return next
            }

            /**
             * Last step of the chain: only signals that the chain completed.
             */
            override fun start(listener: AuthListener) {

                Logs.info(TAG, "bootstrap: end")
                // Reporting this last step as done is what lets the bootstrap finish.
                listener.onStepDone(this)
            }
        })

        scheduleManager = WearableScheduleService(context.applicationContext).apply {

            attach(wearableManager)
            attach(userInputManager)

            messageBus.subscribe("GetSettings_RS", this)
            start()
        }

        connectionManager = ConnectionManager(context, wakeLock).apply {

            stateListeners.addObserver(datasetCache)
            stateListeners.addObserver(keepAliveManager)
            stateListeners.addObserver(authManager)
            stateListeners.addObserver(userInputManager)
            stateListeners.addObserver(settingsManager)
            stateListeners.addObserver(this@AppManager)
            stateListeners.addObserver(wearableManager.statusReporter)
            stateListeners.addObserver(notificationController)

            // forwards the incoming messages to the dispatcher
            listeners.addObserver(messageBus)

            // needed to send keep-alive messages
            keepAliveManager.writer = this
            keepAliveManager.attach(this)

            // update in case we started manager after connection
            notificationController.setConnected(connected)

            SchedulerHolder.execute { updateNotification(this@AppManager) }

            // Every time the connection manager fires this callback, a new bootstrap chain
            // replaces the running one, so each connection gets its own auth and settings pass.
            setOnConnectedCallback { startBootstrap(this@AppManager) }
            // Started only after all state observers, the dispatcher, the keep-alive writer and the
            // bootstrap callback are attached, so none of them misses the first connection event.
            start()
        }

        // Started after the connection manager is wired. demoManager is built afterwards because
        // it takes wearableManager.
        wearableManager.start()
        demoManager = DemoManager(context, wearableManager).apply {

            start()
        }
    }

    companion object {

        val TAG: String = AppManager::class.java.simpleName

        /**
         * Updates the notification of the [NotificationController].
         *
         * @param [manager] Instance of app and services
         */
        private fun updateNotification(manager: AppManager) {
            manager.notificationController.updateNotification()
        }

        /**
         * Cancels any running bootstrap and starts a new one.
         *
         * @param [manager] Instance of app and services
         */
        private fun startBootstrap(manager: AppManager) {

            // The previous chain is cancelled before being replaced, so at most one bootstrap is
            // ever tracked in manager.bootstrap.
            manager.bootstrap?.let { it.cancel() }
            manager.bootstrap = Bootstrap(30000L, manager.wakeLock).apply {

                Logs.info(TAG, "bootstrap: init")
                begin(manager)
                attachAuth(manager.authManager)
            }
        }
    }
}
