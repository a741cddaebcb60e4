package com.brirotro.sdk.errors

/** A Bluetooth operation that failed because the adapter is off or unavailable. */
class BluetoothException(message: String? = null) : RuntimeException(message)
