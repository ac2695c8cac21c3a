package com.cytetor.aismtc;

import android.graphics.Paint;
import android.graphics.PointF;

/**
 * One point of the expert plot with the paint it is drawn with. Equality stays identity, so the
 * plot can find the newest point with lastIndexOf.
 */
public class PlotViewDisplayValue {

    private final short mX;
    private final short mY;
    private final Paint mPaint;

    PlotViewDisplayValue(short x, short y, Paint paint) {
        mX = x;
        mY = y;
        mPaint = paint;
    }

    public short getX() {
        return mX;
    }

    public short getY() {
        return mY;
    }

    public PointF getPoint() {
        return new PointF(mX, mY);
    }

    public Paint getPaint() {
        return mPaint;
    }
}
