/*
 * Presents a java.util.Random as a RandomSource through the overridden random property.
 */
package com.brirotro.sdk.random

import java.io.Serializable
import java.util.Random

internal class RandomWrapper(override val random: Random) : RandomSource(), Serializable {

    companion object {
        private  const val serialVersionUID: Long = 0L
    }
}
