package com.dorsaza.app.digistatgateway.ui.component.ecg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import java.util.ArrayDeque

/**
 * Real-time ECG trace: the last points added fill the width, one sample a step, scaled by the
 * gain (pixels a millivolt). Also draws the lead text, a dot on each point when asked and the
 * 1 mV calibration pulse ("standard") at the start.
 */
class ECGRTSFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Text shown over the trace, e.g. when the leads are off. */
    var leadText: String = ""

    private val points = ArrayDeque<EcgPoint>()
    private var capacity = DEFAULT_SECONDS * DEFAULT_RATE
    private var reverted = false
    private var direction = LEFT_TO_RIGHT
    private var markPoints = false
    private var standard = false
    private var gainIndex = 1

    private val tracePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED; textSize = 48f }

    /** Pixels per millivolt of the current gain. */
    val gain: Float
        get() = GAINS[gainIndex] * resources.displayMetrics.density

    @Synchronized
    fun addEcgPoint(point: EcgPoint) {
        points.addLast(point)
        while (points.size > capacity) points.removeFirst()
        postInvalidate()
    }

    @Synchronized
    fun clearDataList() {
        points.clear()
        postInvalidate()
    }

    /** Draws the trace upside down when true. */
    fun revert(reverted: Boolean) {
        this.reverted = reverted
        postInvalidate()
    }

    /** LEFT_TO_RIGHT puts the newest point at the right edge, RIGHT_TO_LEFT at the left edge. */
    fun setDrawDirection(direction: Int) {
        this.direction = direction
        postInvalidate()
    }

    fun showMarkPoint(show: Boolean) {
        markPoints = show
        postInvalidate()
    }

    fun showStandardd(show: Boolean) {
        standard = show
        postInvalidate()
    }

    /** Steps through the gains 5, 10 and 20 pixels (dp) a millivolt. */
    fun switchGain() {
        gainIndex = (gainIndex + 1) % GAINS.size
        postInvalidate()
    }

    /** sampleRate points arrive every sampleTime ms; the width holds DEFAULT_SECONDS of them. */
    @Synchronized
    fun setSampleRate(sampleRate: Int, sampleTime: Int) {
        if (sampleRate <= 0 || sampleTime <= 0) return
        capacity = maxOf(1, sampleRate * DEFAULT_SECONDS * 1000 / sampleTime)
        while (points.size > capacity) points.removeFirst()
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val baseline = height / 2f
        val sign = if (reverted) 1f else -1f
        var x0 = 0f
        if (standard) {
            // 1 mV for 200 ms at 25 mm/s, drawn as a square pulse before the trace
            val pulse = Path()
            pulse.moveTo(0f, baseline)
            pulse.lineTo(10f, baseline)
            pulse.lineTo(10f, baseline + sign * gain)
            pulse.lineTo(30f, baseline + sign * gain)
            pulse.lineTo(30f, baseline)
            pulse.lineTo(40f, baseline)
            canvas.drawPath(pulse, tracePaint.apply { color = Color.BLACK })
            x0 = 40f
        }
        if (points.isNotEmpty()) {
            val step = (width - x0) / capacity
            val path = Path()
            points.forEachIndexed { i, point ->
                // newest point at the end of the drawing direction
                val slot = capacity - points.size + i
                val x = if (direction == RIGHT_TO_LEFT) width - slot * step else x0 + slot * step
                val y = baseline + sign * point.mv * gain
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                if (markPoints) canvas.drawCircle(x, y, 3f, textPaint)
            }
            canvas.drawPath(path, tracePaint.apply { color = points.last.color })
        }
        if (leadText.isNotEmpty()) canvas.drawText(leadText, x0 + 16f, textPaint.textSize + 16f, textPaint)
    }

    companion object {
        const val LEFT_TO_RIGHT = 0
        const val RIGHT_TO_LEFT = 1
        private const val DEFAULT_SECONDS = 5
        private const val DEFAULT_RATE = 250
        private val GAINS = floatArrayOf(5f, 10f, 20f)
    }
}
