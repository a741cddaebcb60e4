package com.brirotro.sdk.device4

import android.app.Application
import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesManager
import com.brirotro.sdk.log.Logs
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * manager class for the ihealth sdk
 */
class IHealthManager private constructor(application: Application) {
    /**
     * Authorization Succeed
     */
    var authorized = false

    /**
     * Whether initialization succeeded
     */
    var initialized : AtomicBoolean

    /**
     * authorization
     * @param s assets folder relative path to the authorization file
     */
    fun authenticate(ctx: Context, s: String) {
        val license = readAsset(ctx, s)
        authorized = iHealthDevicesManager.getInstance().sdkAuthWithLicense(license)
    }

    /**
     * authorized asset data according to file path
     * @param assets assets folder relative path to the authorization file
     */
    private fun readAsset(context: Context, assets: String): ByteArray? {
        var inputStream: InputStream? = null
        try {
            inputStream = context.assets.open(assets)
            // The buffer is sized from available() and filled by a single read call.
            val len = inputStream.available()
            val data = ByteArray(len)
            inputStream.read(data)
            return data
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Null-safe close, because open can throw before inputStream is assigned.
            inputStream?.close()
        }
        return null
    }

    companion object {
        private val initialized = AtomicBoolean(false)

        /**
         * Set only inside initialize; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var handler: IHealthManager

        /**
         * Initializes the iHealth library once and authorizes it with the bundled license
         * @return whether the authorization succeeded
         */
        fun initialize(ctx: Application): Boolean {
            // Locking on the flag means concurrent first calls build and authorize one handler.
            // Later calls return the stored result without reading the license again.
            synchronized(initialized) {
                if (!initialized.get()) {
                    handler = IHealthManager(ctx)
                    val c = ctx.applicationContext
                    handler.authenticate(c, "ihealth.pem")
                    // Set after authentication, so if the constructor or authenticate throws, the
                    // flag stays false and the next call retries.
                    initialized.set(true)
                }
                return handler.authorized
            }
        }
    }

    init {
        initialized = AtomicBoolean(false)
        if (!initialized.get()) {
            try {
                // A library init failure is only logged; construction still completes and
                // authentication is still attempted.
                iHealthDevicesManager.getInstance().init(application, 2, 5)
            } catch (e: Exception) {
                Logs.error("iHealthDevicesManager", e, "cannot initialize iHealth lib")
            }
            initialized.set(true)
        }
    }
}
