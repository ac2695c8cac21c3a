/*
 * Holds an angular sector between a start and a stop angle around a centre, draws it on a Canvas,
 * and lets the user drag two handle circles to change those angles. The setters for centre,
 * radius, handle size and angles each call updateCCoordinates, so the handle and line endpoints
 * always match the current state. setCircleBounds must run before paint, because both drawing
 * paths use its rectangles. When the area is not movable, it is drawn as a delete area and ignores
 * touches.
 */
package com.cytetor.aismtc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

public class VectorAmplitudeViewMovableArea {

    /**
     * Handle radius used when setParameters gets type 0; CIRCLE_RADIUS_SMALL is used for any other
     * type.
     */
    private final static float CIRCLE_RADIUS = 75f;
    private final static float CIRCLE_RADIUS_SMALL = 25f;

    private float mCenterX;      // X coordinate of center
    private float mCenterY;      // Y coordinate of center
    private float mRadius;       // radius
    private RectF mCircleBounds;
    /**
     * mCircleBounds grown by 30 on every side; it is used only by the delete-area drawing.
     */
    private RectF mBelowCircleBounds;
    /**
     * Angles are in degrees, counter-clockwise from the +x axis with y pointing up; a drag stores
     * atan2 results in -180..180.
     */
    private float mAngleStart = 0;
    private float mAngleStop = 45;
    // Coordinates of the 2 circles C0 and C1 and lines L0 and L1
    private float mC0x = 0;
    private float mC0y = 0;
    private float mC1x = 0;
    private float mC1y = 0;
    private float mL0x = 0;
    private float mL0y = 0;
    private float mL1x = 0;
    private float mL1y = 0;

    /**
     * Set by ACTION_DOWN on a handle and cleared by ACTION_UP or ACTION_CANCEL; if both are set, a
     * move drags C0.
     */
    private boolean mC0selected = false;
    private boolean mC1selected = false;

    private Paint mMovableAreaBorderPaint;
    private Paint mMovableAreaFillPaint;
    private Paint mMovableAreaSelectedFillPaint;
    private Paint mDeleteAreaFillPaint;

    /* Movable Area : true / Delete Area : false */
    private boolean mMoveable;

    private float mCircleRadius = CIRCLE_RADIUS;

    VectorAmplitudeViewMovableArea () {
        mMoveable = true;

        mMovableAreaBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMovableAreaBorderPaint.setStyle(Paint.Style.STROKE);
        mMovableAreaBorderPaint.setColor(Color.RED);
        mMovableAreaFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMovableAreaFillPaint.setStyle(Paint.Style.FILL);
        mMovableAreaFillPaint.setColor(Color.YELLOW);
        mMovableAreaFillPaint.setAlpha(100);
        mDeleteAreaFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDeleteAreaFillPaint.setStyle(Paint.Style.FILL);
        mDeleteAreaFillPaint.setColor(Color.WHITE);
        mMovableAreaSelectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMovableAreaSelectedFillPaint.setStyle(Paint.Style.FILL);
        mMovableAreaSelectedFillPaint.setColor(Color.RED);
        // Centre and radius are still 0 at this point, so these positions are provisional until
        // setCenterX, setCenterY and setRadius each recompute them.
        updateCCoordinates();
    }

    public void setParameters(boolean _moveable, int _type) {
        mMoveable = _moveable;
        if (_type == 0)
            mCircleRadius = CIRCLE_RADIUS;
        else
            mCircleRadius = CIRCLE_RADIUS_SMALL;
        // Handle centres depend on mCircleRadius, so a size change must move them.
        updateCCoordinates();
    }

    public boolean isMovable() { return mMoveable; }
    public void setCenterX(float centerX) {
        this.mCenterX = centerX;
        updateCCoordinates();
    }
    public void setCenterY(float centerY) {
        this.mCenterY = centerY;
        updateCCoordinates();
    }
    public void setRadius(float radius) {
        this.mRadius = radius;
        updateCCoordinates();
    }
    /**
     * paint uses both rectangles, so this call must come before the first paint.
     */
    public void setCircleBounds(RectF circleBounds) {
        this.mCircleBounds = circleBounds;
        this.mBelowCircleBounds = new RectF();
        this.mBelowCircleBounds.set(this.mCircleBounds.left-30, this.mCircleBounds.top-30, this.mCircleBounds.right+30, this.mCircleBounds.bottom+30);
    }

    public void setCircleBackground(int _color) {
        mDeleteAreaFillPaint.setColor(_color);
    }

    /**
     * Handle centres sit mRadius - mCircleRadius from the centre, so each circle touches the rim.
     * The lines stop at mRadius - 2*mCircleRadius, the inner edge of the handle. The y offset is
     * subtracted because screen y grows downward. Example: centre (500,500), radius 400, handle 75
     * and start 0 give C0 = (825,500) and L0 = (750,500).
     */
    private void updateCCoordinates() {
        mC0x = (float)((mRadius - mCircleRadius) * Math.cos(Math.toRadians(mAngleStart)));
        mC0y = (float)((mRadius - mCircleRadius) * Math.sin(Math.toRadians(mAngleStart)));
        mC1x = (float)((mRadius - mCircleRadius) * Math.cos(Math.toRadians(mAngleStop)));
        mC1y = (float)((mRadius - mCircleRadius) * Math.sin(Math.toRadians(mAngleStop)));
        mC0x = mCenterX + mC0x;
        mC0y = mCenterY - mC0y;
        mC1x = mCenterX + mC1x;
        mC1y = mCenterY - mC1y;

        mL0x = (float)((mRadius - mCircleRadius*2) * Math.cos(Math.toRadians(mAngleStart)));
        mL0y = (float)((mRadius - mCircleRadius*2) * Math.sin(Math.toRadians(mAngleStart)));
        mL1x = (float)((mRadius - mCircleRadius*2) * Math.cos(Math.toRadians(mAngleStop)));
        mL1y = (float)((mRadius - mCircleRadius*2) * Math.sin(Math.toRadians(mAngleStop)));
        mL0x = mCenterX + mL0x;
        mL0y = mCenterY - mL0y;
        mL1x = mCenterX + mL1x;
        mL1y = mCenterY - mL1y;
    }

    public void paint(Canvas canvas) {
        // Example: start 0 and stop 45 become 0 and 315, giving (0-315+360)%360 = 45 and a sweep
        // of -45; equal angles give a sweep of 0 and no sector.
        float start = convertAngleForArc(mAngleStart);
        float stop = convertAngleForArc(mAngleStop);
        float sweep = -((start-stop+360) % 360);   // negative sweep: arc is drawn counter-clockwise from start to stop
        // The delete area draws a translucent sector on the enlarged bounds and then a full disc
        // in the background color over it. Only a 30-wide band of the sector stays visible outside
        // the disc.
        if (!mMoveable) {
            canvas.drawArc(mBelowCircleBounds, start, sweep, true, mMovableAreaFillPaint);
            canvas.drawArc(mCircleBounds, start, 360, true, mDeleteAreaFillPaint);
        } else {
            canvas.drawLine(mCenterX, mCenterY, mL0x, mL0y, mMovableAreaBorderPaint);
            canvas.drawLine(mCenterX, mCenterY, mL1x, mL1y, mMovableAreaBorderPaint);

            canvas.drawArc(mCircleBounds, start, sweep, true, mMovableAreaFillPaint);

            // Each handle is filled red while selected and yellow otherwise, then outlined in red.
            if (mC0selected)
                canvas.drawCircle(mC0x, mC0y, mCircleRadius, mMovableAreaSelectedFillPaint);
            else
                canvas.drawCircle(mC0x, mC0y, mCircleRadius, mMovableAreaFillPaint);
            canvas.drawCircle(mC0x, mC0y, mCircleRadius, mMovableAreaBorderPaint);
            if (mC1selected)
                canvas.drawCircle(mC1x, mC1y, mCircleRadius, mMovableAreaSelectedFillPaint);
            else
                canvas.drawCircle(mC1x, mC1y, mCircleRadius, mMovableAreaFillPaint);
            canvas.drawCircle(mC1x, mC1y, mCircleRadius, mMovableAreaBorderPaint);
        }
    }

    private float computeDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A non-movable area returns false so the event is not consumed. On ACTION_DOWN, a touch
     * strictly inside a handle's radius selects it, and C0 is tested first, so overlapping handles
     * pick C0.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
        x = event.getX();
        y = event.getY();
        if (!mMoveable)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (computeDistance(mC0x, mC0y, x, y) < mCircleRadius) {
                    mC0selected = true;
                    return true;
                }
                if (computeDistance(mC1x, mC1y, x, y) < mCircleRadius) {
                    mC1selected = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mC0selected = false;
                mC1selected = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mC0selected) {
                    float dx = event.getX() - mCenterX;
                    // The y difference is flipped to match the y-up angle convention; a touch
                    // straight above the centre gives atan2(positive, 0) = 90.
                    mAngleStart = (float)Math.toDegrees(Math.atan2(mCenterY - event.getY(), dx));
                    updateCCoordinates();
                    return true;
                } else if (mC1selected) {
                    float dx = event.getX() - mCenterX;
                    mAngleStop = (float)Math.toDegrees(Math.atan2(mCenterY - event.getY(), dx));
                    updateCCoordinates();
                    return true;
                }
        }
        // This is reached by a missed ACTION_DOWN, by a move with no handle selected, or by any
        // other action.
        return false;
    }
    public float getStartAngle() {
        return mAngleStart;
    }
    public float getStopAngle() {
        return mAngleStop;
    }
    /**
     * Takes degrees in the same counter-clockwise, y-up convention as a drag, and moves the
     * handles to match.
     */
    public void setAreaAngles(float _start, float _stop) {
        mAngleStart = _start;
        mAngleStop = _stop;
        updateCCoordinates();
    }
    /**
     * Turns the y-up counter-clockwise angle into Canvas degrees, which run clockwise from +x: 90
     * gives 270, -90 gives 90, and 0 gives 0.
     */
    private float convertAngleForArc(float _angle) {
        if (_angle <= 0)
            return (-_angle);
        else
            return (360-_angle);
    }
}
