package com.dorsaza.app.digistatgateway

import android.app.Application
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.filelog.FileLogger
import com.brirotro.sdk.logcat.LogcatLogger
import com.brirotro.sdk.log.LogLevel
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.telephony.DeviceSerialProvider
import com.brirotro.sdk.util5.ElapsedTimerImpl
import com.brirotro.sdk.util5.TimeUtils2
import java.io.File

class DigistatGatewayApp : Application() {

    companion object{
        const val LOG_TAG = "APP"

        /**
         * Saves the serial under the same "DeviceSerial" key that onCreate reads, so later starts
         * take the stored branch and skip the request.
         */
        private fun onDeviceSerialReceived(preferenceStore: PreferenceStore, logFolder: File, deviceSerial: String) {
            preferenceStore.writeString("DeviceSerial", deviceSerial)
            try {
                Logs.plant("Gateway.File", FileLogger(deviceSerial, logFolder.absolutePath, LogLevel.Level.V))
            } catch (e: Exception) {
                Logs.error(LOG_TAG, e, "cannot create log file")
            }
            if (Logs.level <= LogLevel.Level.I) {
                for (item in Logs.loggers) {
                    if (item.value.config <= LogLevel.Level.I)
                        item.value.logInfo("DigistatGatewayApp", "Running..")
                }
            }
        }

        /**
         * Any exception thrown while logging is swallowed, so the handler set in onCreate still
         * reaches the previous handler.
         */
        private fun logUncaughtException(t : Thread, e : Throwable) {
            try {
                Logs.error(LOG_TAG, e, "unhandled error on ${t.id}")
            } catch (ex: Exception) { }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Use ElapsedTimerImpl as the clock implementation of TimeUtils2
        TimeUtils2.setClockImpl(ElapsedTimerImpl())

        Logs.plant("Gateway.Logcat", LogcatLogger(LogLevel.Level.V))
        val logFolder = File(applicationContext.externalCacheDir, "logs")
        logFolder.mkdirs()

        val appCtx = applicationContext.applicationContext
        val preferenceStore = PreferenceStore(appCtx)

        // The empty default marks that no serial has been stored yet; in that case the else branch
        // requests one.
        PreferenceStore.serial = preferenceStore.readString("DeviceSerial", "")
        if(PreferenceStore.serial.isNotEmpty()){
            try {
                Logs.plant("Gateway.File", FileLogger(
                    PreferenceStore.serial,
                    logFolder.absolutePath,
                    LogLevel.Level.V
                ))
            }
            catch (e: Exception) {
                Logs.error(LOG_TAG, e, "cannot create log file")
            }
            if (Logs.level <= LogLevel.Level.I) {
                for (item in Logs.loggers) {
                    if (item.value.config <= LogLevel.Level.I)
                        item.value.logInfo("DigistatGatewayApp", "Running..")
                }
            }
        } else
            DeviceSerialProvider.requestDeviceSerial(applicationContext) { deviceSerial -> onDeviceSerialReceived(preferenceStore, logFolder, deviceSerial) }

        // Captured before it is replaced so that the new handler can forward to it and keep the
        // earlier crash handling.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            logUncaughtException(t, e)
            previousHandler?.uncaughtException(t, e)
        }
    }
}
