/*
 * Produces ints from five words of xorshift state plus an additive counter. Each nextInt moves the
 * words down one slot and mixes the old first word into a new last word.
 */
package com.brirotro.sdk.random

import java.io.Serializable

class XorShiftRandom internal constructor(
    private var stateX: Int,
    private var stateY: Int,
    private var stateZ: Int,
    private var stateW: Int,
    private var stateV: Int,
    private var addend: Int
) : AbstractRandom(), Serializable {

    /**
     * The state can never be all zero: if seed1 is 0 then v is -1, and otherwise x is nonzero.
     */
    constructor(seed1: Int, seed2: Int) : this(seed1, seed2, 0, 0, seed1.inv(), seed1 shl 10 xor (seed2 ushr 4))

    init {
        // Only the five shift words are checked; the addend may be zero.
        if ((stateX or stateY or stateZ or stateW or stateV) == 0) {
            throw IllegalArgumentException("Initial state must have at least one non-zero element.")
        }

        // This runs in init, so both constructors get the warm-up before any value is returned.
        for (i in 0 until 64)
            nextInt()                                    // mix the initial state
    }

    override fun nextBits(bitCount: Int) = nextInt().takeUpperBits(bitCount)

    override fun nextInt(): Int {
        val x0 = stateX
        val t = x0 xor (x0 ushr 2)
        stateX = stateY
        stateY = stateZ
        stateZ = stateW
        val v0 = stateV
        stateW = v0

        val v = v0 xor (v0 shl 4) xor (t xor (t shl 1))
        stateV = v

        // Int addition wraps on overflow, so the counter and the returned sum cycle modulo 2^32.
        addend += 362437
        return v + addend
    }

    companion object {
        private const val serialVersionUID: Long = 0L
    }
}
