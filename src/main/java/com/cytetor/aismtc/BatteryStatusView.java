/*
 * Custom view that draws a battery outline with a terminal bump on its right side, plus a coloured
 * fill whose width scales with a level from 0 to 100. onSizeChanged stores the content size minus
 * padding, and setBatteryLevel stores the level. Both call invalidate, so onDraw repaints with the
 * current size and level. onDraw strokes the outline first, then picks the fill colour by level
 * band and draws the fill rectangle over the body.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryStatusView extends View {

    /**
     * Pixel offsets used by the drawing code: MARGIN insets the outline from the view edges,
     * HEAD_SIZE is the width of the terminal bump, HEAD_BORDER_SIZE is how far the bump starts
     * from the top and bottom, and INSIDE_MARGIN is the gap between outline and fill.
     */
    private static final int MARGIN = 5;
    private static final int HEAD_SIZE = 5;
    private static final int HEAD_BORDER_SIZE = 15;
    private static final int INSIDE_MARGIN = 5;

    private Paint mBorderPaint;
    private Paint mFillPaint;

    private float mWidth = 0; // width of this view
    private float mHeight = 0; // height of this view
    /**
     * Shown as a half-full battery until setBatteryLevel is first called.
     */
    private float mLevel = 50.0f; // level of battery 0-100 %


    public BatteryStatusView(Context context) {
        super(context);
        init();
    }

    public BatteryStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Values outside 0..100 are ignored and the previous level is kept, so the fill never grows
     * past the body; for example, 120 leaves the level unchanged and triggers no redraw.
     */
    public void setBatteryLevel(float level) {
        if (level < 0.0f || level > 100.0f)
            return;
        mLevel = level;
        invalidate();
    }

    /**
     * Shared by all three constructors so both paints exist before the first onDraw; the fill
     * colour set here is replaced on every draw by the level band.
     */
    private void init() {
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFillPaint.setColor(Color.GREEN);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();

        // All drawing coordinates derive from these two values; before the first size change both
        // are 0.
        mWidth = width - horizontalPadding;
        mHeight = height - verticalPadding;

        invalidate(); // redraw view
    }

    /**
     * Strokes the body as a rectangle whose right side stops HEAD_SIZE short of the width. It then
     * adds a bump HEAD_SIZE wide on that side, running from MARGIN + HEAD_BORDER_SIZE to mHeight -
     * MARGIN - HEAD_BORDER_SIZE, so the bump is vertically centred.
     */
    private void drawBatteryBorder(Canvas canvas) {
        // draw edges

        // top edge
        canvas.drawLine(MARGIN , MARGIN , mWidth - MARGIN - HEAD_SIZE, MARGIN, mBorderPaint);

        // bottom edge
        canvas.drawLine(MARGIN , mHeight - MARGIN, mWidth - MARGIN - HEAD_SIZE, mHeight - MARGIN, mBorderPaint);

        // left edge
        canvas.drawLine(MARGIN , MARGIN , MARGIN, mHeight - MARGIN, mBorderPaint);

        // right edge
        canvas.drawLine(mWidth - MARGIN - HEAD_SIZE, MARGIN, mWidth - MARGIN - HEAD_SIZE, MARGIN + HEAD_BORDER_SIZE, mBorderPaint);
        // The body's right side is drawn as two short segments with a gap in between, where the
        // bump attaches.
        canvas.drawLine(mWidth - MARGIN - HEAD_SIZE, mHeight - MARGIN - HEAD_BORDER_SIZE, mWidth - MARGIN - HEAD_SIZE, mHeight - MARGIN, mBorderPaint);

        // Horizontal top and bottom edges of the bump, joining the body's right side to the bump's
        // outer edge.
        canvas.drawLine(mWidth - MARGIN - HEAD_SIZE, MARGIN + HEAD_BORDER_SIZE, mWidth - MARGIN, MARGIN + HEAD_BORDER_SIZE, mBorderPaint);
        canvas.drawLine(mWidth - MARGIN - HEAD_SIZE, mHeight - MARGIN - HEAD_BORDER_SIZE, mWidth - MARGIN, mHeight - MARGIN - HEAD_BORDER_SIZE, mBorderPaint);

        canvas.drawLine(mWidth - MARGIN, MARGIN + HEAD_BORDER_SIZE, mWidth - MARGIN, mHeight - MARGIN - HEAD_BORDER_SIZE, mBorderPaint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBatteryBorder(canvas);

        // Fill width is the body's inner width scaled by the level; for example, a width of 200 at
        // 50 % gives (200 - 10 - 5 - 10) * 50 / 100 = 87.5 px.
        float innerSize = (mWidth - 2 * MARGIN - HEAD_SIZE - 2 * INSIDE_MARGIN) * mLevel / 100.0f;

        // Bands: 75 and above is green, 50 up to 75 is yellow, 25 up to 50 is orange, and below 25
        // is red.
        if (mLevel >= 75.0f) {
            mFillPaint.setColor(Color.GREEN);
        } else if (mLevel >= 50.0f) {
            mFillPaint.setColor(Color.YELLOW);
        } else if (mLevel >= 25.0f) {
            mFillPaint.setColor(Color.rgb(255, 200, 0));
        } else {
            mFillPaint.setColor(Color.RED);
        }

        // The fill is anchored at the inner left edge and grows rightward, inset by MARGIN +
        // INSIDE_MARGIN on the top and bottom.
        canvas.drawRect(MARGIN + INSIDE_MARGIN, MARGIN + INSIDE_MARGIN, MARGIN + INSIDE_MARGIN + innerSize, mHeight - MARGIN - INSIDE_MARGIN, mFillPaint);
    }
}
