/*
 * Draws a square ring gauge: a faint full circle, an arc whose length is value divided by max, and
 * the value as centred percent text. The constructor reads thickness, value, colours, min and max
 * from XML attributes, each falling back to its field default. onMeasure makes the view square and
 * fits rectF inside it, and onDraw picks the colours by comparing value with lowLevel. setValue
 * clamps the value and redraws, and setValueWithAnimation drives setValue through an
 * ObjectAnimator.
 */
package com.dorsaza.app.digistatgateway.ui.component;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dorsaza.app.digistatgateway.R;
import com.brirotro.sdk.util5.DensityUtils;

import org.jetbrains.annotations.NotNull;

public final class CircularIndicator extends View {
    @NotNull
    private final RectF rectF;
    @NotNull
    private final Paint alphaLayer;
    @NotNull
    private final Paint linePaint;
    @NotNull
    private final Paint textPaint;
    /**
     * Canvas angle 0 points to three o'clock, so -90 starts the arc at the top.
     */
    private final int startAngle = -90;
    private int min;
    private int max = 100;
    private float thickness = 4.0F;
    private int lowLevel = 25;
    private float value = -1.0F; // -1 marks an unset value
    private int color = Color.DKGRAY;
    private int color2 = Color.RED;

    public CircularIndicator(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
        this.rectF = new RectF();
        this.alphaLayer = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularIndicator, 0, 0);

        try {
            this.thickness = array.getDimension(R.styleable.CircularIndicator_indicatorThickness, this.thickness);
            this.value = array.getFloat(R.styleable.CircularIndicator_indicatorValue, this.value);
            this.color = array.getInt(R.styleable.CircularIndicator_indicatorColor, this.color);
            this.color2 = array.getInt(R.styleable.CircularIndicator_indicatorColor2, this.color2);
            this.min = array.getInt(R.styleable.CircularIndicator_indicatorMin, this.min);
            this.max = array.getInt(R.styleable.CircularIndicator_indicatorMax, this.max);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            array.recycle();
        }

        this.alphaLayer.setStyle(Paint.Style.STROKE);
        this.alphaLayer.setStrokeWidth(this.thickness);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(this.thickness);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(DensityUtils.Companion.dpToPx(context, 12.0F));
    }

    private final int adjustAlpha(int color, float factor) {
        // Only the alpha channel is scaled. An opaque colour gives 255 * 0.3 = 76.5, which rounds
        // to 77.
        int alpha = Math.round((float) Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public final int getLowLevel() {
        return this.lowLevel;
    }

    @Override
    public void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);
        // A negative sweep draws the arc anticlockwise from the top; value 50 with max 100 gives
        // -180, a half ring. Values above max, such as those set from XML, are capped at a full
        // turn.
        float sweepAngle = (float) -360 * this.value / (float) this.max;
        if (sweepAngle < (float) -360) {
            sweepAngle = (float) -360;
        }

        // For the -1 sentinel, every paint is made transparent, so the small arc and the "--" text
        // drawn below stay invisible.
        if (this.value == -1.0F) {
            this.linePaint.setColor(Color.TRANSPARENT);
            this.textPaint.setColor(Color.TRANSPARENT);
            this.alphaLayer.setColor(Color.TRANSPARENT);
        } else if ((float) this.lowLevel < this.value) {
            this.linePaint.setColor(this.color);
            this.textPaint.setColor(this.color);
            this.alphaLayer.setColor(this.adjustAlpha(this.color, 0.3F));
        } else {
            this.linePaint.setColor(this.color2);
            this.textPaint.setColor(this.color2);
            this.alphaLayer.setColor(this.adjustAlpha(this.color2, 0.3F));
        }

        float xPos = (float) this.getWidth() / 2.0F;
        // The text is centred vertically. Ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down to centre the glyphs.
        float yPos = (float) (this.getHeight() / 2) - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F;
        canvas.drawOval(this.rectF, this.alphaLayer);
        canvas.drawArc(this.rectF, (float) this.startAngle, sweepAngle, false, this.linePaint);
        if (this.value >= (float) 0) {
            // The int cast truncates, so 42.9 shows as 42%.
            canvas.drawText((int) this.value + "%", xPos, yPos, this.textPaint);
        } else {
            canvas.drawText("--", xPos, yPos, this.textPaint);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        // Using the smaller side keeps the ring a circle.
        int min = Math.min(width, height);
        this.setMeasuredDimension(min, min);
        // The stroke is centred on the path, so the oval is inset by half the thickness. With a
        // side of 100 and thickness 4, the rect spans 2 to 98.
        this.rectF.set(this.thickness / (float) 2, this.thickness / (float) 2, (float) min - this.thickness / (float) 2, (float) min - this.thickness / (float) 2);
    }

    public final void setLowLevel(int value) {
        this.lowLevel = value;
    }

    @SuppressLint({"AnimatorKeep"})
    public final void setValue(float value) {
        // The value is only clamped from above, so -1 can still be set to hide the gauge.
        // invalidate schedules onDraw.
        this.value = Math.min(value, (float) this.max);
        this.invalidate();
    }

    @SuppressLint({"AnimatorKeep"})
    public final void setValueWithAnimation(float value) {
        // The animator finds setValue by the property name "value", so renaming that method would
        // stop the 1.5 s decelerating animation from updating the view.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "value", new float[]{value});
        animator.setDuration(1500L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
