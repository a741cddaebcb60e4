/*
 * Converts millimetres and dp to and from pixels using the display metrics. The mm conversions go
 * through TypedValue.applyDimension, which scales by xdpi.
 */
package com.brirotro.sdk.util5

import android.content.Context
import android.util.TypedValue

class UnitConverter {
    companion object {
        fun mmToPx(mm: Float, context: Context): Int {
            val res = context.resources
            val metrics = res.displayMetrics
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, metrics)
            // toInt truncates, so 2.9 px becomes 2.
            return px.toInt()
        }

        fun pxToMm(px: Int, context: Context): Float {
            return context.run {
                val res = resources
                val metrics = res.displayMetrics
                val mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, metrics)
                px / mm
            }
        }

        fun dpToPxFloat(dp: Float, context: Context): Float {
            // Uses densityDpi/160, the bucketed density: at 480 dpi the factor is 3, so 10 dp
            // gives 30 px.
            return context.resources.displayMetrics.densityDpi.toFloat() / 160f * dp
        }

        fun pxToDpFloat(px: Float, context: Context): Float {
            return px / (context.resources.displayMetrics.densityDpi.toFloat() / 160f)
        }
    }
}
