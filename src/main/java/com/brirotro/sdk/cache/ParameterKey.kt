package com.brirotro.sdk.cache

/**
 * Orders keys by first only, so two keys that differ only in second compare as 0 while staying
 * unequal.
 */
data class ParameterKey(val first: Long, val second: String) : Comparable<ParameterKey> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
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

    /**
     * second is ignored here, so sorted collections treat keys with the same first as one entry.
     */
    override fun compareTo(other: ParameterKey): Int {
        return first.compareTo(other.first)
    }
}
