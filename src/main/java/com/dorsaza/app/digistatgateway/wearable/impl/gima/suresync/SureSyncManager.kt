/*
 * Drives a Nordic BLE connection to a glucose meter and uses the Record Access Control Point
 * (RACP) to pull stored readings, forwarding them to a SureSyncCallback. During connection setup
 * the library first calls isRequiredServiceSupported, which caches characteristics from the
 * glucose, battery and current-time services. It then calls initialize, which registers the data
 * parsers and queues the notification and indication enables. The public request methods write
 * RACP commands. Replies come back on the RACP indication callback, while readings arrive on the
 * measurement notification callback. The cached characteristic fields are shared by these phases
 * and are cleared when the services are invalidated.
 */
package com.dorsaza.app.digistatgateway.wearable.impl.gima.suresync

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.suresync.SureSyncCallback
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.LegacyBleManager
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData
import no.nordicsemi.android.ble.common.callback.RecordAccessControlPointDataCallback
import no.nordicsemi.android.ble.common.callback.battery.BatteryLevelDataCallback
import no.nordicsemi.android.ble.common.callback.glucose.GlucoseMeasurementContextDataCallback
import no.nordicsemi.android.ble.common.callback.glucose.GlucoseMeasurementDataCallback
import no.nordicsemi.android.ble.common.profile.RecordAccessControlPointCallback
import no.nordicsemi.android.ble.common.profile.glucose.GlucoseMeasurementCallback
import no.nordicsemi.android.ble.common.profile.glucose.GlucoseMeasurementContextCallback
import java.util.Calendar
import java.util.UUID

/**
 * The legacy manager API exposes the SureSyncCallback as mCallbacks, and every event forwarded out
 * of this class goes through that field.
 */
class SureSyncManager(ctx: Context) : LegacyBleManager<SureSyncCallback>(ctx) {


    /**
     * These UUIDs are shared by all instances and are matched against the discovered GATT services
     * and characteristics.
     */
    companion object {
        val tag: String = SureSyncManager::class.java.simpleName
        val currentTimeServiceUuid: UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb")
        val glucoseServiceUuid: UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb")
        val glucoseMeasurementUuid = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb")
        val glucoseMeasurementContextUuid =
            UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb")
        val glucoseFeatureUuid = UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb")
        val recordAccessControlPointUuid = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb")
        val currentTimeUuid = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb")
        val batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
        val batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb")
    }


    /**
     * These handles are filled during service discovery and set to null in onServicesInvalidated.
     * A null value means the device lacks that characteristic or no services are currently
     * discovered.
     */
    private var glucoseMeasurementCharacteristic: BluetoothGattCharacteristic? = null
    private var glucoseMeasurementContextCharacteristic: BluetoothGattCharacteristic? = null
    private var batteryLevelCharacteristic: BluetoothGattCharacteristic? = null
    private var recordAccessControlPointCharacteristic: BluetoothGattCharacteristic? = null
    private var currentTimeCharacteristic: BluetoothGattCharacteristic? = null



    /**
     * A new callback object is built on each call. The library calls its discovery, initialize and
     * invalidation steps in that order over a connection's life.
     */
    override fun getGattCallback(): BleManager.BleManagerGattCallback {
        return object : BleManager.BleManagerGattCallback() {
            /**
             * This method should return true when the gatt device supports the required services.
             * @param gatt the gatt device
             * @return true when the device has the glucose measurement and record access control point characteristics
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {

                //check for GLUCOSE services
                val glucoseService = gatt.getService(glucoseServiceUuid)
                // Any characteristic whose service is absent stays null, as cleared on invalidation.
                // Context, battery and time are optional and may be null when initialize() runs.
                if (glucoseService != null) {
                    glucoseMeasurementCharacteristic =
                        glucoseService.getCharacteristic(glucoseMeasurementUuid)
                    glucoseMeasurementContextCharacteristic =
                        glucoseService.getCharacteristic(glucoseMeasurementContextUuid)
                    recordAccessControlPointCharacteristic =
                        glucoseService.getCharacteristic(recordAccessControlPointUuid)
                }

                //check for BATTERY services
                val batteryService = gatt.getService(batteryServiceUuid)
                if (batteryService != null) {
                    batteryLevelCharacteristic =
                        batteryService.getCharacteristic(batteryLevelUuid)
                }

                //check for CURRENT TIME services
                val currentTimeService = gatt.getService(currentTimeServiceUuid)
                if (currentTimeService != null) {
                    currentTimeCharacteristic =
                        currentTimeService.getCharacteristic(currentTimeUuid)
                }

                // Only measurement and RACP are required, because without them no reading can be
                // requested or received. Returning false makes the library treat the device as
                // unsupported, and initialize is not reached.
                return glucoseMeasurementCharacteristic != null && recordAccessControlPointCharacteristic != null
            }

            /**
             * Sets the data callbacks and enables notifications and indications
             * on the characteristics.
             */
            override fun initialize() {
                // Every parser is attached before the enable requests at the end of this method
                // are queued, so the first packets after enabling already have a handler.
                setNotificationCallback(glucoseMeasurementCharacteristic).with(object :
                    GlucoseMeasurementDataCallback() {
                    override fun onGlucoseMeasurementReceived(
                        device: BluetoothDevice,
                        sequenceNumber: Int,
                        time: Calendar,
                        value: Float?,
                        unit: Int?,
                        type: Int?,
                        sampleLocation: Int?,
                        status: GlucoseMeasurementCallback.GlucoseStatus?,
                        contextInfoFollows: Boolean
                    ) {
                        // Every decoded field is logged, including nulls, before the sentinel
                        // substitution below.
                        Logs.info(
                            tag,
                            "SureSync::packet: sequenceNumber "
                                    + sequenceNumber
                                    + " time "
                                    + time.toInstant()
                                    + " value "
                                    + value
                                    + " unit "
                                    + unit
                                    + " type "
                                    + type
                                    + " sampleLocation "
                                    + sampleLocation
                        )
                        // Optional fields that are absent are replaced with sentinels: a null
                        // value becomes 0f, and a null unit, type or sample location becomes -1.
                        // For example, a packet carrying only the value 5.4 is forwarded as 5.4
                        // with unit, type and location all -1. The status and the context flag
                        // pass through unchanged.
                        mCallbacks.onGlucoseMeasurementReceived(
                            device,
                            sequenceNumber,
                            time,
                            value ?: 0f,
                            unit ?: -1,
                            type ?: -1,
                            sampleLocation ?: -1,
                            status,
                            contextInfoFollows
                        )
                    }
                })

                // Context packets are only logged by sequence number. None of their fields reach
                // mCallbacks, so a caller cannot pair context data with the matching measurement.
                setNotificationCallback(glucoseMeasurementContextCharacteristic).with(
                    object : GlucoseMeasurementContextDataCallback() {
                        override fun onGlucoseMeasurementContextReceived(
                            device: BluetoothDevice,
                            sequenceNumber: Int,
                            carbohydrate: GlucoseMeasurementContextCallback.Carbohydrate?,
                            carbohydrateAmount: Float?,
                            meal: GlucoseMeasurementContextCallback.Meal?,
                            tester: GlucoseMeasurementContextCallback.Tester?,
                            health: GlucoseMeasurementContextCallback.Health?,
                            exerciseDuration: Int?,
                            exerciseIntensity: Int?,
                            medication: GlucoseMeasurementContextCallback.Medication?,
                            medicationAmount: Float?,
                            medicationUnit: Int?,
                            hbA1c: Float?
                        ) {
                            Logs.debug(
                                tag,
                                "SureSync.onGlucoseMeasurementContextReceived:: sequenceNumber $sequenceNumber"
                            )
                        }
                    })

                // All RACP replies land here. The flow is: count request, then last record if
                // count > 0, otherwise onNoDataReceived().
                setIndicationCallback(recordAccessControlPointCharacteristic).with(
                    object :
                        RecordAccessControlPointDataCallback() {
                        override fun onNumberOfRecordsReceived(
                            device: BluetoothDevice,
                            numberOfRecords: Int
                        ) {
                            Logs.info(
                                tag,
                                "SureSync:: onNumberOfRecordsReceived $numberOfRecords"
                            )
                            // Example: a reply of 3 leads to a single requestLastRecord write, so
                            // only the newest reading is fetched and the older two are not
                            // requested. A reply of 0 ends the exchange with onNoDataReceived.
                            if (numberOfRecords > 0) {
                                requestLastRecord()
                            } else {
                                mCallbacks.onNoDataReceived()
                            }
                        }

                        override fun onRecordAccessOperationCompleted(
                            device: BluetoothDevice,
                            opCode: Int
                        ) {
                            Logs.info(
                                tag,
                                "SureSync:: onRecordAccessOperationCompleted $opCode"
                            )
                            // Only a completed delete of the stored records reaches
                            // requestDisconnect(). Completions of every other operation are logged
                            // and produce no callback.
                            if (opCode == RecordAccessControlPointCallback.RACP_OP_CODE_DELETE_STORED_RECORDS) {
                                mCallbacks.requestDisconnect()
                            }
                        }

                        override fun onRecordAccessOperationCompletedWithNoRecordsFound(
                            device: BluetoothDevice,
                            opCode: Int
                        ) {
                            // Reported through onNoDataReceived(), the same as a zero record count, so
                            // callers see one "nothing stored" signal.
                            Logs.info(
                                tag,
                                "SureSync:: onRecordAccessOperationCompletedWithNoRecordsFound"
                            )
                            mCallbacks.onNoDataReceived()
                        }

                        // Errors are logged and reported through onNoDataReceived(), so a caller
                        // waiting for a result is not left without one.
                        override fun onRecordAccessOperationError(
                            device: BluetoothDevice,
                            opCode: Int,
                            errorCode: Int
                        ) {
                            Logs.warn(
                                tag,
                                "SureSync:: onRecordAccessOperationError $errorCode"
                            )
                            mCallbacks.onNoDataReceived()
                        }
                    })

                // Battery level changes are only logged. No battery value is passed to mCallbacks.
                setNotificationCallback(batteryLevelCharacteristic).with(
                    object :
                        BatteryLevelDataCallback() {
                        override fun onBatteryLevelChanged(device: BluetoothDevice, battery: Int) {
                            Logs.info(
                                tag,
                                "SureSync.onBatteryLevelChanged:: $battery"
                            )
                        }
                    })


                //enable the notifications
                enableNotifications(glucoseMeasurementCharacteristic).enqueue()

                //enable the indications
                enableIndications(recordAccessControlPointCharacteristic).enqueue()

                //enable the battery level notifications
                enableNotifications(batteryLevelCharacteristic).enqueue()

                //enable the glucose measurement context notifications
                enableNotifications(glucoseMeasurementContextCharacteristic).enqueue()
            }

            /**
             * Called when the device has disconnected.
             */
            override fun onDeviceDisconnected() {}
            /**
             * Clearing every cached handle means a request made after invalidation targets no
             * characteristic, rather than one left over from the previous GATT session.
             */
            override fun onServicesInvalidated() {
                glucoseMeasurementCharacteristic = null
                glucoseMeasurementContextCharacteristic = null
                batteryLevelCharacteristic = null
                recordAccessControlPointCharacteristic = null
                currentTimeCharacteristic = null
            }
        }
    }

    /**
     * This write starts the read-out exchange. The count comes back in onNumberOfRecordsReceived,
     * which chains requestLastRecord when the count is positive. Like every request here, the
     * write is queued behind the enables from initialize, so the RACP indication is active before
     * the reply arrives.
     */
    fun requestNumberOfStoredRecords() {
        Logs.info(tag, "SureSync:: requestNumberOfStoredRecords")
        writeCharacteristic(
            recordAccessControlPointCharacteristic,
            RecordAccessControlPointData.reportNumberOfAllStoredRecords()
        ).enqueue()
    }

    /**
     * A successful completion of this command is the one RACP outcome that calls
     * mCallbacks.requestDisconnect(). A failure goes to onNoDataReceived instead.
     */
    fun deleteAllRecords() {
        Logs.info(tag, "SureSync:: deleteAllRecords")
        writeCharacteristic(
            recordAccessControlPointCharacteristic,
            RecordAccessControlPointData.deleteAllStoredRecords()
        ).enqueue()
    }

    /**
     * The RACP delete op code is shared with deleteAllRecords, with a different operator, so a
     * successful completion here also reaches requestDisconnect().
     */
    fun deleteFirstRecord() {
        Logs.info(tag, "SureSync:: deleteAllRecords")
        writeCharacteristic(
            recordAccessControlPointCharacteristic,
            RecordAccessControlPointData.deleteFirstStoredRecord()
        ).enqueue()
    }

    /**
     * Each stored record comes back as its own measurement notification, forwarded one by one
     * through onGlucoseMeasurementReceived. The RACP completion indication follows after the last
     * record.
     */
    fun requestAllRecords() {
        Logs.info(tag, "SureSync:: requestAllRecords")
        writeCharacteristic(
            recordAccessControlPointCharacteristic,
            RecordAccessControlPointData.reportAllStoredRecords()
        ).enqueue()
    }

    /**
     * This is called from onNumberOfRecordsReceived as well as by callers. The newest record
     * arrives as one measurement notification, and the RACP completion indication follows it.
     */
    fun requestLastRecord() {
        Logs.info(tag, "SureSync:: requestLastRecord")
        writeCharacteristic(
            recordAccessControlPointCharacteristic,
            RecordAccessControlPointData.reportLastStoredRecord()
        ).enqueue()
    }

    /**
     * This reads the measurement characteristic directly, without RACP. The read joins the same
     * request queue as the writes, so it runs only after earlier queued requests finish.
     */
    fun readGlucoseMeasurement() {
        Logs.info(tag, "SureSync:: read")
        readCharacteristic(glucoseMeasurementCharacteristic).enqueue()
    }
}
