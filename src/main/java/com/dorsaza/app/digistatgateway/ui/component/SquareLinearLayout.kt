/*
 * LinearLayout forced to a square of the width spec size, e.g. 200 px gives 200 x 200.
 */
package com.dorsaza.app.digistatgateway.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class SquareLinearLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attributeSet, defStyle, defStyleRes) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured against the original height spec before the size is overridden to
        // width by width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val dim = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(dim, dim)
    }
}
