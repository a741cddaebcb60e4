/*
 * Sorts stream entry maps by the count of their first value; an empty map or a null count sorts
 * before any counted entry, as compareValues puts null first.
 */
package com.brirotro.sdk.callback

import com.quasanix.android.decoder.protocol.StreamParsedValue
import com.quasanix.decoder.types.ValueType

internal class EntryCountComparator : Comparator<Map<ValueType, StreamParsedValue>> {
    override fun compare(a: Map<ValueType, StreamParsedValue>, b: Map<ValueType, StreamParsedValue>): Int {
        val countA = a.values.firstOrNull()?.count
        val countB = b.values.firstOrNull()?.count

        return compareValues(countA, countB)
    }
}
