package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

/**
 * This view displays the ground quality in a pie chart.
 */
public class GroundQualityView extends View {
    // Value paint and circle radius
    private final static float VALUE_POLICE_SIZE = 60f;
    private final static float VALUE_CIRCLE_RADIUS = 75f;

    // Various sizes and current values
    private float mWidth = 0;
    private float mHeight = 0;
    private RectF mBounds = new RectF();
    private float mValue = 0;
    private float mMax = 0;
    private float mRadius = 0;
    private float mCenterX = 0;
    private float mCenterY = 0;

    // Value to be drawn in the external pie
    private float mSweep = 0;
    // Boolean that mark the fact that we should or not recompute the sweep value
    private boolean mRecomputeAngle = true;

    // Number display format
    private DecimalFormat valueFormatter = new DecimalFormat("#");

    // Various paint for display
    private Paint mCirclePaint;
    private Paint mQualityPaint;
    private Paint mHourTickPaint;
    private Paint mValuePaint;
    private Paint mValueCirclePaint;

    public GroundQualityView(Context context) {
        super(context);
        init();
    }

    public GroundQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroundQualityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Recompute all sizes and angle values
    private void recompute() {
        // Compute radius
        mRadius = Math.min(mWidth, mHeight)/2;

        // Compute center
        mCenterX = mWidth/2;
        mCenterY = mHeight/2;

        // The max size will be the min dimension (width or height of the view)
        mBounds.set(0, 0, Math.min(mWidth, mHeight), Math.min(mWidth, mHeight));

        // Adjust the bounds so we can use the whole view length
        if(mWidth > mHeight) {
            // Centers the square pie bounds, e.g. 600x400 gives an offset of 100 and bounds (100,
            // 0, 500, 400).
            mBounds.offset((mWidth - mHeight)/2, 0f);
        } else if(mWidth < mHeight) {
            mBounds.offset(0f, (mHeight - mWidth)/2);
        }

        // Compute sweep in degrees according to current value (unless an angle was given)
        if(mRecomputeAngle) {
            // E.g. value 200 gives a 46 degree sweep. Value 0 still gives 1 degree, so a sliver is
            // always drawn.
            mSweep = mValue * 45f / 200f + 1;
        }

        invalidate();
    }

    /**
     * Public method used to change the current display value
     * @param value The new value to be displayed
     */
    public void setValue(float value) {
        // mMax starts at 0, so setMax must come first or every positive value becomes 0. Negative
        // values are not clamped.
        mValue = value > mMax?mMax:value;
        recompute();
    }

    public void setAngleValue(float degree, float value) {
        // From here on setValue no longer recomputes the sweep, and nothing resets this flag. The
        // value given here is not clamped.
        mRecomputeAngle = false;
        mValue = value;
        mSweep = degree;
        recompute();
    }

    /**
     * Public method that give the maximum supported value by the view
     * @param max The max value to display
     */
    public void setMax(float max) {
        // The current value is not re-clamped against the new maximum.
        mMax = max;
        recompute();
    }

    /**
     * Initialization routine. This will create all paint objects for the dial wheel
     */
    private void init() {
        mQualityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mQualityPaint.setStyle(Paint.Style.FILL);
        mQualityPaint.setStrokeWidth(4);
        mQualityPaint.setColor(Color.parseColor("#A8E082"));
        mQualityPaint.setAlpha(200);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(4);
        mCirclePaint.setColor(Color.BLACK);

        mHourTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHourTickPaint.setStyle(Paint.Style.STROKE);
        mHourTickPaint.setStrokeWidth(4);
        mHourTickPaint.setColor(Color.BLACK);

        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(Color.GRAY);
        mValuePaint.setTextSize(VALUE_POLICE_SIZE);

        mValueCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueCirclePaint.setStyle(Paint.Style.FILL);
        mValueCirclePaint.setStrokeWidth(4);
        mValueCirclePaint.setColor(Color.parseColor("#A8E082"));
    }

    /**
     * onSizeChanged overload: according to size, we recompute display properties (center, radius, ...)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        recompute();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the dial wheel
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mCirclePaint);

        // Ticks are 1/20 of the radius but at least 10 px long.
        float lineLength = Math.max(mRadius/20f, 10f);

        // Draw ticks for hour on the dial (12 ticks)
        float angle = (float) -Math.PI;
        for(int i = 0; i < 12; i++) {
            float startx = (float) (mRadius * Math.cos(angle));
            float starty = (float) (mRadius * Math.sin(angle));
            canvas.drawLine(mCenterX + (mRadius - lineLength)/mRadius * startx, mCenterY - (mRadius - lineLength)/mRadius * starty, mCenterX + startx, mCenterY - starty, mHourTickPaint);
            angle += (float) (Math.PI/6);
        }

        // Draw the external pie
        canvas.drawArc(mBounds, 90f - mSweep/2, mSweep, true, mQualityPaint);

        // Draw the level value
        String valueString = valueFormatter.format(mValue);
        float size = mValuePaint.measureText(valueString);

        // Draw a circle which will display the level value
        canvas.drawCircle(mCenterX, mCenterY, VALUE_CIRCLE_RADIUS, mValueCirclePaint);

        // Centered horizontally by measured width. The fixed +20 baseline offset and fixed circle
        // radius do not scale with the view.
        canvas.drawText(valueString, mCenterX - size/2, mCenterY + 20, mValuePaint);
    }
}
