package com.cytetor.aismtc;

import android.graphics.PointF;

/**
 * DataProcessor class: Process data received from AIS Device
 */
public class DataProcessor {
    /**
     * mLastNotSaturatedX/Y hold the last point below saturation, or, while saturated, that point
     * pushed out to radius MAX.
     */
    private float
        mX = 0,
        mY = 0,
        mLastNotSaturatedX = 0,
        mLastNotSaturatedY = 0;
    private final static float
        SATURATION = 7900,
        MAX = 8000;
    private boolean mSaturated = false;

    public void feed(short x_value, short y_value) {
        //Save x and y
        mX = x_value;
        mY = y_value;
        
        //If value saturated
        float amplitude = getRawAmplitude();
        // On the first saturated sample the last good point is projected along its own angle to
        // radius 8000, e.g. (3000, 4000) becomes (4800, 6400). Later saturated samples leave it
        // unchanged.
        if(amplitude > SATURATION) {
            if(!mSaturated) {
                //Save angle
                double angle = (float) Math.atan2(mLastNotSaturatedY, mLastNotSaturatedX);
                
                //Update saturated amplitude value
                mLastNotSaturatedX = (float) (Math.cos(angle) * MAX);
                mLastNotSaturatedY = (float) (Math.sin(angle) * MAX);
            }
            mSaturated = true;
        } else {
            mSaturated = false;
            mLastNotSaturatedX = mX;
            mLastNotSaturatedY = mY;
        }
    }

    /**
     * getPoint: Return point of AIS card surface corresponding to last received values
     *
     * @return current point corresponding to the measure
     */
    public PointF getPoint() {
        return new PointF(mX, mY);
    }

    public boolean isSaturated() {
        return mSaturated;
    }

    /**
     * getAmplitude: Return amplitude corresponding to last received value
     *
     * @return current amplitude
     */
    public float getAmplitude() {
        // Not affected by saturation; this is the raw magnitude of the last sample.
        return getRawAmplitude();
    }

    private float getRawAmplitude() {
        return (float) Math.sqrt(mX * mX + mY * mY);
    }

    public float getAngle() {
        // Degrees from -180 to 180, measured from the positive x axis.
        return (float) Math.toDegrees(Math.atan2(mY, mX));
    }

    public static float getAngle(PointF point) {
        return (float) Math.toDegrees(Math.atan2(point.y, point.x));
    }

    public static float getAngle(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    public PointF getLastNotSaturatedValue() {
        return new PointF(mLastNotSaturatedX, mLastNotSaturatedY);
    }
}
