/*
 * Draws the eight-colour palette as a grid of square swatches, four to a row, and turns a tap into
 * a colour choice. onMeasure, onDraw and onTouchEvent all take the cell size from the view's width
 * divided by COLUMNS, so a tap lands on the swatch drawn under it. Forbidden colours are matched
 * by exact int value.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the material palette as a grid of swatches. Forbidden colours are drawn greyed out with a
 * cross and ignore taps; a tap on a free swatch reports its colour to the listener.
 */
public class ChooseColorView extends View {

    // The palette, in the order getNextColor hands colours out.
    private static final int[] COLORS = {
            Color.rgb(229, 57, 53),
            Color.rgb(30, 136, 229),
            Color.rgb(67, 160, 71),
            Color.rgb(251, 140, 0),
            Color.rgb(142, 36, 170),
            Color.rgb(0, 172, 193),
            Color.rgb(109, 76, 65),
            Color.rgb(216, 27, 96),
    };
    /**
     * With eight colours this gives two rows of four.
     */
    private static final int COLUMNS = 4;
    /**
     * Pixels left empty on each side of a swatch inside its cell, so neighbouring swatches sit 16
     * px apart.
     */
    private static final int MARGIN = 8;

    public interface ColorChoiceListener {
        void onColorChoice(int color);
    }

    /**
     * Empty by default, so every swatch can be chosen until setForbiddenColors is called.
     */
    private int[] mForbiddenColors = new int[0];
    private ColorChoiceListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChooseColorView(Context context) {
        super(context);
        // Only the two cross lines of a forbidden swatch use this width; the rectangles are
        // filled.
        mPaint.setStrokeWidth(4.0f);
    }

    public static int[] GetColorList() {
        // Returns a copy, so callers cannot alter the palette the view draws.
        return COLORS.clone();
    }

    public void setForbiddenColors(int[] colors) {
        mForbiddenColors = colors;
        invalidate();
    }

    public void setColorChoiceListener(ColorChoiceListener listener) {
        mListener = listener;
    }

    private boolean isForbidden(int color) {
        for (int forbidden : mForbiddenColors) {
            if (forbidden == color)
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square swatches: the height follows the width and the number of rows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rows = (COLORS.length + COLUMNS - 1) / COLUMNS;
        // Example: a width of 400 gives rows = (8 + 3) / 4 = 2 and a height of 100 * 2 = 200.
        setMeasuredDimension(width, width / COLUMNS * rows);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = getWidth() / (float) COLUMNS;
        for (int i = 0; i < COLORS.length; i++) {
            // Cell i sits in column i % 4 and row i / 4; with size 100, swatch 5 spans 108 to 192
            // both across and down.
            float left = (i % COLUMNS) * size + MARGIN;
            float top = (i / COLUMNS) * size + MARGIN;
            float right = left + size - 2 * MARGIN;
            float bottom = top + size - 2 * MARGIN;
            if (isForbidden(COLORS[i])) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawRect(left, top, right, bottom, mPaint);
                mPaint.setColor(Color.DKGRAY);
                canvas.drawLine(left, top, right, bottom, mPaint);
                canvas.drawLine(left, bottom, right, top, mPaint);
            } else {
                mPaint.setColor(COLORS[i]);
                canvas.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming the down event makes the view receive the matching up event, where the choice
        // is made.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            return true;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float size = getWidth() / (float) COLUMNS;
            // Example: width 400 and a tap at (250, 130) give row 1 and column 2, so index 6.
            int index = (int) (event.getY() / size) * COLUMNS + (int) (event.getX() / size);
            if (index >= 0 && index < COLORS.length && !isForbidden(COLORS[index]) && mListener != null) {
                mListener.onColorChoice(COLORS[index]);
            }
        }
        return super.onTouchEvent(event);
    }
}
