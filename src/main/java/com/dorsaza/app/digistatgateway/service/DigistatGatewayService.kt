package com.dorsaza.app.digistatgateway.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.Manifest
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.widget.Toast
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.manager.app.AppManager
import com.dorsaza.app.digistatgateway.manager.enterprise.EnterpriseManager
import com.dorsaza.app.digistatgateway.manager.system.SystemManager
import com.dorsaza.app.digistatgateway.notification.BroadcastNotificationSwipeReceiver
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.common.utils.PermissionHelper
import com.brirotro.sdk.notification.NotificationHelper
import com.brirotro.sdk.service.CleanupListener

/**
 * Foreground service that starts and stops the app, system and enterprise managers.
 */
class DigistatGatewayService : Service(), CleanupListener {

    companion object {
        // Wake Lock
        const val WAKE_LOCK_TAG = "DigistatGateway:Service"

        // Running
        private var running = false

        /**
         * This flag lives in the companion, so it is shared by the whole process and can be read
         * without a bound instance.
         */
        fun isRunning() = running
        fun setRunning(value: Boolean) {
            running = value
        }
    }

    // Tag
    private val TAG = DigistatGatewayService::class.java.simpleName

    // Binder given to clients
    var binder: LocalBinder = LocalBinder()

    // Cleanup listener
    var listener: CleanupListener? = null
        private set

    // Wake lock
    @Volatile
    private var wakeLock: PowerManager.WakeLock? = null

    // App
    lateinit var manager: AppManager

    // System
    lateinit var system: SystemManager

    // Enterprise
    lateinit var enterprise: EnterpriseManager

    // Notifications
    private var swipeReceiver: BroadcastNotificationSwipeReceiver? = null

    /**
     * Class used for the client Binder.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DigistatGatewayService {
            return this@DigistatGatewayService
        }
    }

    /**
     * Gets the local binder
     *
     * @return the local binder
     */
    fun getLocalBinder(): LocalBinder {
        return binder
    }

    /**
     * Returns the local binder to the bound clients.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return getLocalBinder()
    }

    /**
     * The system calls this method when the service is first created, to
     * perform one-time setup procedures.
     */
    override fun onCreate() {
        super.onCreate()
        // A manager already set on this instance is kept rather than replaced.
        if (!::manager.isInitialized) {
            manager = AppManager(applicationContext)
        }
        manager.start()

        // start system
        if (!::system.isInitialized) {
            system = SystemManager(applicationContext)
        }
        system.start()
        // The cross-wiring runs after both managers have started and before bluetooth starts, so
        // bluetooth only starts once the app manager is registered and the source is set.
        system.positionManager.fetcher.attach(manager.datasetCache)
        system.bluetooth.addObserver(manager)
        manager.wearableManager.addListener(system.bluetooth.listenerHolder)
        system.sensorRegistry.attach(manager.wearableManager.statusReporter)
        system.intentReceiver?.addObserver(manager.userInputManager)
        system.bluetooth.start()

        // start enterprise
        if (!::enterprise.isInitialized) {
            enterprise = EnterpriseManager(applicationContext)
        }
        // The listener is added before start, so it is already in place while the enterprise
        // manager starts.
        enterprise.addListener(
            "ConnectionChange",
            manager.connectionManager
        )
        enterprise.start()

        // receive notification swipe
        Logs.info(TAG, "onCreate: notification swipe receiver registered")
        // The receiver is registered at most once per instance. onDestroy unregisters it from the
        // same application context and clears the field.
        if (swipeReceiver == null) {
            swipeReceiver = BroadcastNotificationSwipeReceiver()
            // The overload with receiver flags exists from API 33. RECEIVER_EXPORTED lets the
            // broadcast arrive from outside the app as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(
                    swipeReceiver,
                    IntentFilter("com.dorsaza.app.digistatgateway.notification_status_swipe"),
                    Context.RECEIVER_EXPORTED
                )
            } else {
                applicationContext.registerReceiver(
                    swipeReceiver,
                    IntentFilter("com.dorsaza.app.digistatgateway.notification_status_swipe")
                )
            }
        } else {
            Logs.info(TAG, "onCreate: trying to register another notification swipe receiver")
        }
    }

    /**
     * The service is no longer used and is being destroyed: the service should clean up
     * any resources it holds.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cleared first, so isRunning reports false for the whole teardown.
        running = false
        Logs.debug(TAG, "onDestroy started")
        if (swipeReceiver != null) {
            Logs.info(TAG, "onDestroy: notification swipe receiver unregistered")
            // the receiver was registered on the application context
            applicationContext.unregisterReceiver(swipeReceiver)
            swipeReceiver = null
        } else {
            Logs.info(TAG, "onDestroy: trying to unregister a non-existing notification swipe receiver")
        }

        // system
        try {
            if (::system.isInitialized) {
                system.positionManager.fetcher.detach(manager.datasetCache)
                system.bluetooth.removeObserver(manager)
                system.sensorRegistry.detach(manager.wearableManager.statusReporter)
                system.release()
            }
        } catch (throwable: Throwable) {
            Logs.error(TAG, throwable, "cannot teardown system")
        }

        // enterprise
        try {
            if (::enterprise.isInitialized) {
                enterprise.removeListener(
                    "ConnectionChange",
                    manager.connectionManager
                )
                enterprise.release()
            }
        } catch (throwable: Throwable) {
            Logs.error(TAG, throwable, "cannot teardown enterprise")
        }

        // app
        try {
            if (::manager.isInitialized) {
                manager.release()
            }
        } catch (throwable: Throwable) {
            Logs.error(TAG, throwable, "cannot teardown app")
        }

        Logs.debug(TAG, "onDestroy done")
    }

    /**
     * The system calls this method when another component, such as an activity,
     * requests that the service be started, by calling startService().
     *
     * @param intent  The Intent supplied to startService(Intent), as given. This may be
     * null if the service is being restarted after its process has gone away.
     * @param flags   Additional data about this start request. Either 0,
     * START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start. Use with
     * stopSelfResult(int)
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // wake lock
        val wl = acquireWakeLock(applicationContext)
        // The lock is reference counted, so each acquire must be matched by one release. A new
        // timed acquire happens when the lock is not held or when the intent is a redelivery.
        if (!wl.isHeld || flags and START_FLAG_REDELIVERY != 0) {
            // 600000 ms is 10 minutes, so the lock lapses on its own if a release is never
            // reached.
            wl.acquire(600000L)
        }

        // start as foreground service
        if (!running) {
            // If this check fails, the service stops itself without going to the foreground, and
            // running stays false.
            if (PermissionHelper.hasPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startReferenceService()
            } else {
                Toast.makeText(
                    applicationContext,
                    "Location is mandatory!",
                    Toast.LENGTH_LONG
                ).show()
                stopSelf()
            }
        }
        // Each branch releases the lock once. handleMessage releases it after handling, and a null
        // intent comes from a sticky restart.
        if (intent == null) {
            wl.release()
        } else {
            if (intent.hasExtra("message")) {
                handleMessage(intent.getStringExtra("message"), wl)
            } else {
                wl.release()
            }
        }

        // start
        Logs.debug(TAG, "onStartCommand done")
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // is why onStartCommand can receive a null intent.
        return START_STICKY
    }

    /**
     * The system calls this method when the foreground service has timed out.
     *
     * @param startId The start ID of the onStartCommand request that timed out.
     * @param fgsType The foreground service type of the onStartCommand request that timed out.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        // The cleanup listener is notified before the service is stopped.
        onCleanup()
        stopSelf()
    }

    /**
     * Notifies the cleanup listener
     */
    override fun onCleanup() {
        listener?.onCleanup()
    }

    /**
     * Sets the cleanup listener
     *
     * @param listener The listener
     */
    fun registerListener(listener: CleanupListener) {
        this.listener = listener
    }

    /**
     * Gets the wake lock, creating it on first use
     *
     * @param context The context
     */
    @Synchronized
    fun acquireWakeLock(context: Context): PowerManager.WakeLock {
        // The lock is created once per service and reused afterwards. @Synchronized keeps
        // concurrent callers from creating two locks.
        val current = wakeLock
        if (current != null) {
            return current
        }
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            WAKE_LOCK_TAG
        )
        wakeLock?.setReferenceCounted(true)
        return wakeLock!!
    }

    /**
     * Handles the message
     *
     * @param message The message
     * @param lock    The wake lock instance
     */
    fun handleMessage(
        message: String?,
        lock: PowerManager.WakeLock
    ) {
        when {
            message == "com.dorsaza.app.digistatgateway.notification_status_swipe" -> {
                Logs.info(TAG, "handleMessage: main notify swipe")
                manager.notificationController.updateNotification()
            }
        }

        // wake lock
        lock.release()
    }

    /**
     * Starts the reference service
     */
    fun startReferenceService() {
        // notification
        val channel = getString(R.string.app_name)
        val title = getString(R.string.service_starting)
        val notification =
            NotificationHelper.buildNotification(
                baseContext,
                R.drawable.connectingnotif,
                R.drawable.connectingnotif_white_oreo,
                channel,
                title
            )
        if (PermissionHelper.hasPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startForeground(51966, notification)
        }
        running = true
        Logs.debug(TAG, "startReferenceService done")
    }

    /**
     * Stops the reference service
     */
    fun stopReferenceService() {
        running = false
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
    }
}
