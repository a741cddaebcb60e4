package com.brirotro.sdk.demo

import kotlin.math.exp

/**
 * One second of a synthetic ECG beat (P wave, QRS complex, T wave) in microvolts, for the demo
 * waveform device.
 */
class WaveformGenerator {
    companion object {
        /** [samples] values spread over one beat. */
        fun generate(samples: Int): IntArray = IntArray(samples) { i ->
            val t = i.toDouble() / samples
            (wave(t, 0.2, 0.025, 150.0) - wave(t, 0.37, 0.01, 100.0) + wave(t, 0.4, 0.012, 1000.0)
                    - wave(t, 0.43, 0.01, 200.0) + wave(t, 0.65, 0.04, 300.0)).toInt()
        }

        private fun wave(t: Double, centre: Double, width: Double, height: Double): Double {
            val d = (t - centre) / width
            return height * exp(-d * d / 2)
        }
    }
}
