package com.brirotro.sdk.suresync

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks
import no.nordicsemi.android.ble.common.profile.glucose.GlucoseMeasurementCallback
import java.util.Calendar

/**
 * What the SureSync manager reports: the link events of the BLE manager, each glucose record the
 * meter sends, the meter having no record, and the end of a history deletion (after which the
 * meter is to be disconnected).
 */
abstract class SureSyncCallback : BleManagerCallbacks {

    abstract fun requestDisconnect()

    abstract fun onGlucoseMeasurementReceived(device: BluetoothDevice,
                                              sequenceNumber: Int,
                                              time: Calendar,
                                              concentration: Float,
                                              unit: Int,
                                              type: Int,
                                              sampleLocation: Int,
                                              status: GlucoseMeasurementCallback.GlucoseStatus?,
                                              contextInformationFollows: Boolean)

    abstract fun onNoDataReceived()
}
