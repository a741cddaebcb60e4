/*
 * Exposes an AbstractRandom through the java.util.Random API by forwarding each generator call to
 * impl, so code that expects Random draws from impl's sequence.
 */
package com.brirotro.sdk.random

import java.util.Random

internal class RandomAdapter(val impl: AbstractRandom) : Random() {

    override fun next(bits: Int): Int = impl.nextBits(bits)

    override fun nextInt(): Int = impl.nextInt()
    override fun nextInt(bound: Int): Int = impl.nextIntUntil(bound)

    override fun nextBoolean(): Boolean = impl.nextBoolean()

    /**
     * let { } discards whatever impl.nextBytes returns, so the override yields Unit.
     */
    override fun nextBytes(bytes: ByteArray) = impl.nextBytes(bytes).let { }

    override fun nextDouble(): Double = impl.nextDouble()
    override fun nextFloat(): Float = impl.nextFloat()

    override fun nextLong(): Long = impl.nextLong()

    private var seeded = false

    /**
     * Only the first call is accepted, and it does not reseed impl. Any later call throws.
     */
    override fun setSeed(seed: Long) {
        if (seeded) throw UnsupportedOperationException("Setting seed is not supported.")
        seeded = true
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
