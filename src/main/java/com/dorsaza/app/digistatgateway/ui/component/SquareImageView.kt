/*
 * Image view whose final size is width by width, taken from the width spec size, e.g. 120 px gives
 * 120 x 120.
 */
package com.dorsaza.app.digistatgateway.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class SquareImageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(
    context,
    attributeSet,
    defStyle
) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Super measures with the real height spec; only the final dimensions are forced square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val dim = View.MeasureSpec.getSize((widthMeasureSpec))
        setMeasuredDimension(dim, dim)
    }
}
