package com.brirotro.sdk.internal

import java.io.Closeable

/** Closes this, ignoring any exception but an unchecked one that is not an I/O failure. */
fun Closeable.closeQuietly() {
    try {
        close()
    } catch (rethrown: RuntimeException) {
        throw rethrown
    } catch (_: Exception) {
    }
}
