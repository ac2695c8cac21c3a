/*
 * Holds a marker's name, angle and precision together with a Paint that is built once in the
 * constructor and never changed afterwards; callers only read these values back through the
 * getters.
 */
package com.cytetor.aismtc;

import android.graphics.Color;
import android.graphics.Paint;

public class VectorAmplitudeViewMarker {
    private String mName;
    private Paint mPaint;
    private float mAngle;
    private float mPrecision;

    VectorAmplitudeViewMarker(String _name, int _color, float _angle, float _precision) {
        mName = _name;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the red, green and blue of _color are kept and alpha is forced to 80 of 255, so the
        // marker is translucent whatever alpha was passed in.
        mPaint.setColor(Color.argb(80, Color.red(_color), Color.green(_color), Color.blue(_color)));
        mAngle = _angle;
        mPrecision = _precision;
    }
    VectorAmplitudeViewMarker(String _name, int _color, float _angle, float _precision, boolean _border) {
        mName = _name;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With _border the full color, alpha included, is stroked 10 units wide; without it the
        // marker is filled with the same translucent color the four-argument constructor uses.
        if (_border) {
            mPaint.setStrokeWidth(10.0f);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(_color);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(80, Color.red(_color), Color.green(_color), Color.blue(_color)));
        }
        mAngle = _angle;
        mPrecision = _precision;
    }
    public String getName() {
        return mName;
    }
    public Paint getPaint() {
        return mPaint;
    }
    public float getAngle() {
        return mAngle;
    }
    public float getPrecision() {
        return mPrecision;
    }
}
