package com.brirotro.sdk.random

/**
 * An AbstractRandom that draws from a java.util.Random.
 */
abstract class RandomSource : AbstractRandom() {
    abstract val random: java.util.Random

    override fun nextBits(bitCount: Int): Int = random.nextInt().takeUpperBits(bitCount)
    override fun nextInt(): Int = random.nextInt()
    override fun nextIntUntil(until: Int): Int = random.nextInt(until)
    override fun nextLong(): Long = random.nextLong()
    override fun nextBoolean(): Boolean = random.nextBoolean()
    override fun nextDouble(): Double = random.nextDouble()
    override fun nextFloat(): Float = random.nextFloat()
    override fun nextBytes(array: ByteArray): ByteArray = array.also { random.nextBytes(it) }
}

/** The bitCount upper bits of this value, as the low bits of the result; 0 bits give 0. */
internal fun Int.takeUpperBits(bitCount: Int): Int = this.ushr(32 - bitCount) and (-bitCount).shr(31)

/** The position of the highest set bit. */
internal fun fastLog2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)

/** A double in [0, 1) from 26 high and 27 low random bits. */
internal fun doubleFromParts(hi26: Int, low27: Int): Double =
    (hi26.toLong().shl(27) + low27) / (1L shl 53).toDouble()

internal fun checkRangeBounds(from: Int, until: Int) = require(until > from) { "Random range is empty: [$from, $until)." }

internal fun checkRangeBounds(from: Long, until: Long) = require(until > from) { "Random range is empty: [$from, $until)." }

internal fun checkRangeBounds(from: Double, until: Double) = require(until > from) { "Random range is empty: [$from, $until)." }
