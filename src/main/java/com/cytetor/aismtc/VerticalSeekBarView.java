/*
 * Lays out a row of VerticalSeekBar widgets in equal-width columns and routes touches to them.
 * Each touch picks the column under x, clears the selection of the other bars and forwards the
 * event with that column's left offset. When a bar consumes a move, its new value goes to every
 * registered VerticalSeekBarChangeListener and a large circle showing the value is drawn beside
 * the bar. Bar widths depend on the view size, so they are recomputed in both addBar and
 * onSizeChanged.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VerticalSeekBarView extends View {

    private ArrayList<VerticalSeekBar> mBars;
    private List<VerticalSeekBarChangeListener> mListeners;

    /**
     * State of the value bubble: mChangingValue says whether to draw it, and mIndex, mValue and
     * eventy give its bar, number and vertical position, all taken from the last move.
     */
    private boolean mChangingValue = false;
    private Paint mValueCirclePaint;
    private Paint mValueTextPaint;
    private static final float CIRCLE_VALUE_RADIUS = 100;
    private static final float TEXT_POLICE_SIZE = 100;

    private float eventy = 0;
    private float mValue = 0;
    private int mIndex = 0;
    private DecimalFormat valueFormatter = new DecimalFormat("#");

    private float mHeight = 0;
    private float mWidth = 0;
    private float mBarWidth = 0;

    /**
     * Called once per consumed move with the bar index and its value, which the bar has already
     * clamped to its range.
     */
    public interface VerticalSeekBarChangeListener{
        void onValueModified(int index, float value);
    }

    public VerticalSeekBarView(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        mBars = new ArrayList<VerticalSeekBar>();
        mListeners = new ArrayList<VerticalSeekBarChangeListener>();

        // Init the paint to draw the value circle
        mValueCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueCirclePaint.setStyle(Paint.Style.STROKE);
        mValueCirclePaint.setAntiAlias(true);
        mValueCirclePaint.setStrokeWidth(4);

        mValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextPaint.setColor(Color.GRAY);
        mValueTextPaint.setTextSize(TEXT_POLICE_SIZE);
    }


    // To be callled by the application to register a new listener
    public void addListener(VerticalSeekBarChangeListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * Before the first layout mWidth is 0, so bars added then get width 0 until onSizeChanged
     * divides the real width.
     */
    public void addBar(float min, float max, String name, int color)
    {
        VerticalSeekBar tempBar = new VerticalSeekBar(min, max, name, color);

        mBars.add(tempBar);

        if(mBars.size() >0)
            mBarWidth = mWidth / mBars.size();

        // Update the bar dimensions
        updateBarDimension();
    }

    private void updateBarDimension()
    {
        for(VerticalSeekBar tbar : mBars)
        {
            tbar.setDimension(mBarWidth, mHeight);
        }
    }

    public void setValue(int index, float value)
    {
        // Indexes at or beyond the bar count are ignored, and getValue returns 0 for them.
        if(index >= mBars.size())
            return;

        mBars.get(index).setValue(value);
        invalidate();
    }

    public float getValue(int index)
    {
        if(index >= mBars.size())
            return 0;
        return mBars.get(index).getValue();
    }

    public void setDisplaySelector(int index, boolean state)
    {
        if(index >= mBars.size())
            return;

        mBars.get(index).setDisplaySelector(state);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mWidth = w;
        // Each bar gets an equal share of the width and the full height; three bars in 900 px get
        // 300 each.
        if(mBars.size() >0)
            mBarWidth = mWidth / mBars.size();

        // Update the bar dimensions
        updateBarDimension();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Nothing is drawn until the view has a size.
        if ((mHeight <= 0) || (mWidth <= 0))
            return;

        for(int i=0; i < mBars.size(); i++)
        {
            // Each bar draws from its column's left edge, index times bar width.
            float barOffset = i * mBarWidth;
            mBars.get(i).draw(canvas, barOffset);
        }

        // Draw currently changing value
        if(mChangingValue)
        {
            if(mIndex < mBars.size()) {
                int idx = mIndex;
                float tbarWidth = mBarWidth;

                float offset = (idx) * tbarWidth;

                mValueCirclePaint.setColor(mBars.get(idx).getColor());
                float center = 0;

                // The bubble sits two radii right of the bar centre, so bar 1 of width 300 gives
                // 300 + 150 + 200 = 650.
                center = offset + tbarWidth / 2.0f + CIRCLE_VALUE_RADIUS + CIRCLE_VALUE_RADIUS;
                // Draw value circle
                canvas.drawCircle(center, eventy, CIRCLE_VALUE_RADIUS, mValueCirclePaint);

                // Draw value text
                String s = valueFormatter.format(mValue);
                float text_width = mValueTextPaint.measureText(s);
                canvas.drawText(s, center - text_width / 2.0f, eventy + TEXT_POLICE_SIZE / 3.0f , mValueTextPaint);
            }
        }

    }

    // Dispatch the touch to the bar under it and notify listeners of value changes
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        // Not modified
        mChangingValue = false;

        // With no bars the view falls back to default handling.
        if (mBars.isEmpty())
            return super.onTouchEvent(event);

        // Compute which bar is under the touch, defaulting to the last one
        int index = mBars.size() - 1;

        // Picks the first column whose right edge is past x, so with three bars 300 wide, x 650
        // gives index 2. If no column matches, as past the right edge, the last bar gets the
        // event.
        for(int i=0; i < mBars.size(); i++)
        {
            if((i+1) * mBarWidth > x) {
                index = i;
                break;
            }
        }

        // Unselect any circle
        for(int i=0; i < mBars.size(); i++)
        {
            if(i == index)
                continue;

            // Only the bar under the touch keeps its selection, so a drag that leaves a column
            // drops the circle it held.
            mBars.get(i).unselect();
        }

        // The offset lets the bar turn view x into its own column x; the bar returns true for down
        // on its circle, up, cancel, or a move while selected.
        if(mBars.get(index).onTouchEvent(event, index * mBarWidth))
        {
            // Check if the event registered is an action move or another

            int action = event.getActionMasked();
            // Only moves report values and show the bubble; other consumed actions just redraw,
            // and since mChangingValue was reset above, the bubble disappears on release.
            if (action == MotionEvent.ACTION_MOVE)
            {
                float value = mBars.get(index).getValue();

                mValue = value;
                mIndex = index;
                mChangingValue = true;
                eventy = event.getY();

                // Notify the change to any listener
                for(VerticalSeekBarChangeListener listener : mListeners)
                {
                    listener.onValueModified(index, value);
                }
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

}
