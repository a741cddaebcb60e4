package com.brirotro.sdk.ble

import android.content.Context
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * Nordic's BleManager with callbacks of one type: mCallbacks holds what setGattCallbacks was given,
 * so a subclass calls its own callback methods on it.
 */
abstract class BleManager2<E : BleManagerCallbacks>(context: Context) : BleManager(context) {
    protected lateinit var mCallbacks: E

    @Suppress("UNCHECKED_CAST", "DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun setGattCallbacks(callbacks: BleManagerCallbacks) {
        super.setGattCallbacks(callbacks)
        mCallbacks = callbacks as E
    }

    abstract override fun getGattCallback(): BleManagerGattCallback
}
