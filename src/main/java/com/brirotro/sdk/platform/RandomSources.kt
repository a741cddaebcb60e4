package com.brirotro.sdk.platform

import com.brirotro.sdk.random.AbstractRandom
import com.brirotro.sdk.random.RandomSource

/**
 * Where the default random generator comes from: a java.util.Random of this platform.
 */
open class RandomSources {

    open fun defaultRandom(): AbstractRandom = object : RandomSource() {
        override val random = java.util.Random()
    }

    companion object {
        @JvmField
        val instance = RandomSources()
    }
}
