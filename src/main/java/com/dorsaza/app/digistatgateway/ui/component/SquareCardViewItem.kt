/*
 * RelativeLayout that measures as a square sized from the width spec, e.g. width 240 px gives 240
 * x 240.
 */
package com.dorsaza.app.digistatgateway.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class SquareCardViewItem @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(
    context,
    attributeSet,
    defStyleAttr
) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured with the width spec as height, so they fit the final square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        val dim = View.MeasureSpec.getSize((widthMeasureSpec))
        setMeasuredDimension(dim, dim)
    }
}
