/*
 * Pairs a name and a fill Paint with a public, mutable list of Float values that callers fill and
 * read directly.
 */
package com.cytetor.aismtc;

import android.graphics.Paint;

import java.util.ArrayList;

public class VectorAmplitudeViewSignal {
    public ArrayList<Float> Values;
    private String mName;
    private Paint mPaint;

    VectorAmplitudeViewSignal(String _name, int _color) {
        mName = _name;
        Values = new ArrayList<Float>();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(4.0f);
        mPaint.setColor(_color);
        mPaint.setAntiAlias(true);
        // Calling setAlpha after setColor replaces _color's own alpha with 50.
        mPaint.setAlpha(50);
    }
    public String getName() {
        return mName;
    }
    public Paint getPaint() {
        return mPaint;
    }
}
