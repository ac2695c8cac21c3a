package com.cytetor.aismtc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.text.DecimalFormat;

/**
 * One slider drawn into a column of a VerticalSeekBarView, with its value kept within min..max.
 * Min and max must differ, and the height must exceed 350 (two circle radii plus two text bands),
 * or the position formulas divide by zero.
 */
public class VerticalSeekBar {

    private float mMin = 0;
    private float mMax = 0;

    private float mValue = 0;
    /**
     * The raw value as last set, printed even when out of range, while mValue is clamped for
     * positioning. setValue(150) on a 0..100 range puts the circle at the top but prints 150.
     */
    private float mUnCheckedValue = 0;

    private boolean mSelectorSelected = false;

    private static final float TOP_TEXT_HEIGHT = 100;
    private static final float TOP_TEXT_POLICE_SIZE = 40;
    private static final float SELECTION_CIRCLE_RADIUS = 75;
    private static final float SELECTION_SELECTED_CIRCLE_RADIUS = 90;
    private static final float MIDDLE_BAR_WIDTH = 50;
    private static final float VALUE_POLICE_SIZE = 60;

    private float mHeight = 0;
    private float mWidth = 0;
    private String mName;
    /**
     * The pattern "#" prints whole numbers with half-even rounding, so 12.6 shows 13 and 12.5
     * shows 12.
     */
    private DecimalFormat valueFormatter = new DecimalFormat("#");


    private int mColor;

    private Paint mMiddleBarBorderPaint;
    private Paint mMiddleBarRectFillPaint;

    private Paint mSelectionCircleFillPaint;
    private Paint mSelectionCircleBorderPaint;

    private Paint mSeekBarTextPaint;
    private Paint mSeekBarNameTextPaint;

    private boolean mDisplaySelector = true;

    VerticalSeekBar(float min, float max, String name, int color)
    {
        mMin = min;
        mMax = max;
        mName = name;
        mColor = color;

        // Init the paint to fill the middle bar border
        mMiddleBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMiddleBarBorderPaint.setStyle(Paint.Style.STROKE);
        mMiddleBarBorderPaint.setColor(color);
        mMiddleBarBorderPaint.setAntiAlias(true);
        mMiddleBarBorderPaint.setStrokeWidth(4);

        // Init the paint to fill the middle bar
        Paint rectPaintDispo = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaintDispo.setStyle(Paint.Style.FILL);
        rectPaintDispo.setColor(color);
        rectPaintDispo.setAntiAlias(true);
        rectPaintDispo.setAlpha(100);
        // Init the paint to fill the middle bar
        mMiddleBarRectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMiddleBarRectFillPaint.setStyle(Paint.Style.FILL);
        mMiddleBarRectFillPaint.setColor(color);
        mMiddleBarRectFillPaint.setAntiAlias(true);
        mMiddleBarRectFillPaint.setAlpha(150);

        // Init the paint to fill the selection circle
        mSelectionCircleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectionCircleFillPaint.setStyle(Paint.Style.FILL);
        mSelectionCircleFillPaint.setColor(color);
        mSelectionCircleFillPaint.setAntiAlias(true);
        // Init the paint to fill the selection circle border
        mSelectionCircleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectionCircleBorderPaint.setStyle(Paint.Style.STROKE);
        mSelectionCircleBorderPaint.setStrokeWidth(10);
        mSelectionCircleBorderPaint.setColor(color);
        mSelectionCircleBorderPaint.setAntiAlias(true);

        // Init the paint to fill the value details text
        mSeekBarTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeekBarTextPaint.setColor(Color.GRAY);
        mSeekBarTextPaint.setTextSize(VALUE_POLICE_SIZE);
        // Init the paint to fill the value details name text
        mSeekBarNameTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeekBarNameTextPaint.setColor(Color.GRAY);
        mSeekBarNameTextPaint.setTextSize(TOP_TEXT_POLICE_SIZE);
    }

    public int getColor(){
        return mColor;
    }

    // To inform the widget about is dimension at creation or resize
    public void setDimension(float width, float height)
    {
        mWidth = width;
        mHeight = height;
    }

    public void setDisplaySelector(boolean state){
        mDisplaySelector = state;
    }

    public void setValue(float value)
    {
        // Checking if value is out of range
        mUnCheckedValue = value;
        if(value < mMin) value = mMin;
        if(value > mMax) value = mMax;
        mValue = value;
    }

    public float getValue()
    {
        return mValue;
    }

    // Compute selection circle Y value
    private float getSelectionCircleY()
    {
        // Set circle position
        // mHeight: widget height
        // mValue: current barholder value
        // mMin: range min
        // mMax: range max
        return mHeight - SELECTION_CIRCLE_RADIUS - TOP_TEXT_HEIGHT - ((mValue - mMin) * (mHeight - 2 * (SELECTION_CIRCLE_RADIUS) - 2 * TOP_TEXT_HEIGHT) / (mMax - mMin));
    }

    // Compute newValue depending on Y coordinates
    private float computeNewValue(float py)
    {
        // Inverse of getSelectionCircleY, clamped to min..max. With height 1000 and range 0..100,
        // py 500 gives 50, and py 100 gives 111.5, clamped to 100.
        float converted = -(((py - mHeight + SELECTION_CIRCLE_RADIUS + TOP_TEXT_HEIGHT) * (mMax - mMin)) / (mHeight - 2*(SELECTION_CIRCLE_RADIUS) - 2*TOP_TEXT_HEIGHT)) + mMin;
        if (converted < mMin) converted =  mMin;
        else if (converted > mMax) converted = mMax;

        return converted;
    }

    // Get Y position of the first value in the Bar
    private float getValueY()
    {
        // Uses half the bar width instead of the circle radius, so for height 1000 the fill top
        // runs from 875 to 125 and does not line up with the circle center.
        return mHeight - MIDDLE_BAR_WIDTH / 2.0f - TOP_TEXT_HEIGHT - ((mValue - mMin) * (mHeight - 2*(MIDDLE_BAR_WIDTH / 2.0f) - 2*TOP_TEXT_HEIGHT)) / (mMax - mMin);
    }

    public void draw(Canvas canvas, float offset_x)
    {
        float middle = mWidth / 2.0f;
        float selection_circle_y = getSelectionCircleY();

        String s = valueFormatter.format(mUnCheckedValue);
        float text_width = mSeekBarTextPaint.measureText(s);

        float w_x = (mWidth - text_width) / 2;

        float text_width2 = mSeekBarNameTextPaint.measureText(mName);

        // Write the current name of the slider
        canvas.drawText(mName, offset_x + (mWidth - text_width2) / 2.0f, mHeight - 30.0f, mSeekBarNameTextPaint);

        // Draw the middle bar with the border paint
        canvas.drawRect(offset_x + middle - MIDDLE_BAR_WIDTH / 2.0f, MIDDLE_BAR_WIDTH / 2.0f + TOP_TEXT_HEIGHT, offset_x + middle + MIDDLE_BAR_WIDTH / 2.0f, mHeight-MIDDLE_BAR_WIDTH / 2 - TOP_TEXT_HEIGHT, mMiddleBarBorderPaint);

        // Fills from the value's y down to the bottom of the bar.
        canvas.drawRect(offset_x + middle - MIDDLE_BAR_WIDTH / 2.0f, getValueY(), offset_x + middle + MIDDLE_BAR_WIDTH / 2.0f, mHeight-MIDDLE_BAR_WIDTH / 2 - TOP_TEXT_HEIGHT, mMiddleBarRectFillPaint);

        // Draw the selection circle with the current barholder color
        canvas.drawCircle(offset_x + middle, selection_circle_y, SELECTION_CIRCLE_RADIUS, mSelectionCircleFillPaint);

        // If the circle is currently selected, the value is not written and a border is drawn around it.
        // If the circle is unselected, the current value is written on it
        if(mSelectorSelected)
        {
            canvas.drawCircle(offset_x + middle, selection_circle_y, SELECTION_SELECTED_CIRCLE_RADIUS, mSelectionCircleBorderPaint);
        }
        else
        {
            // Write the current value on the circle
            canvas.drawText(s, offset_x + w_x, selection_circle_y + VALUE_POLICE_SIZE / 3.0f, mSeekBarTextPaint);
        }

    }

    private float computeDistance(float x, float y, float px, float py)
    {
        float xFinal = x-px;
        float yFinal = y-py;
        return ((float)Math.sqrt(xFinal*xFinal+yFinal*yFinal));
    }


    // Unselect the current
    public void unselect()
    {
        mSelectorSelected = false;
    }

    public boolean onTouchEvent(MotionEvent event, float ox)
    {
        float x = event.getX();
        float y = event.getY();

        // With the selector hidden every event is ignored, including ACTION_UP.
        if (!mDisplaySelector) return false;

        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                float middle = mWidth / 2.0f;
                float selection_circle_y = getSelectionCircleY();

                // Find if it is the selected circle or not
                // We use exactly the value of the selection circle radius to be more selctive is needed
                if(computeDistance(middle, selection_circle_y, x-ox, y) < SELECTION_CIRCLE_RADIUS)
                {
                    mSelectorSelected = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Releasing or a cancelled drag always clears the selection and consumes the event,
                // even if nothing was selected.
                mSelectorSelected = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if(mSelectorSelected) // Only move the circle when it is selected
                {
                    // Compute the new value

                    mValue = computeNewValue(y);
                    // Keeps the printed text equal to the dragged value.
                    mUnCheckedValue = mValue;

                    return true;
                }
                break;
        }
        return false;
    }

}
