/*
 * Converts between dp, points and pixels from the display metrics, rounding half up by adding 0.5
 * before truncating.
 */
package com.brirotro.sdk.util5

import android.content.Context

class DensityUtils {
    companion object {
        fun dpToPx(context: Context, dp: Float): Int =
                (dp * context.resources.displayMetrics.density + 0.5f).toInt()

        /**
         * A point is 1/72 inch, so 12pt at xdpi 320 gives 53.8, which truncates to 53.
         */
        fun ptToPx(context: Context, pt: Float): Int =
                (pt * context.resources.displayMetrics.xdpi / 72.0f + 0.5).toInt()

        fun pxToPt(context: Context, px: Float): Int =
                (px * 72.0f / context.resources.displayMetrics.xdpi + 0.5).toInt()

        fun pxToDp(context: Context, px: Float): Int =
                (px / context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
