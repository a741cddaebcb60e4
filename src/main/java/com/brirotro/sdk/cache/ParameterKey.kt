/*
 * Defines a key made of a Long and a String. It has value equality, a matching hash and a total
 * order by first, then second, so it works in both hashed and sorted collections.
 */
package com.brirotro.sdk.cache

/**
 * Orders keys by first, then by second, so sorted collections keep every unequal key.
 */
data class ParameterKey(val first: Long, val second: String) : Comparable<ParameterKey> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null class here, so this check returns false.
        if (ParameterKey::class.java != other?.javaClass) return false

        other as ParameterKey

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    override fun hashCode(): Int {
        var result = first.hashCode()
        result = 31 * result + second.hashCode()
        return result
    }

    override fun compareTo(other: ParameterKey): Int {
        return compareValuesBy(this, other, ParameterKey::first, ParameterKey::second)
    }
}
