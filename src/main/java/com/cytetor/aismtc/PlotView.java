/*
 * Draws a scatter plot of up to 50 recent (x, y) samples on a square data plane spanning -8000 to
 * 8000 on both axes, with pinch zoom, drag panning and a double tap that toggles between the whole
 * plane and a fit to the samples. The visible window is held in mMinX..mMaxX and mMinY..mMaxY, and
 * mConverterX/Y turn data units into pixels; zoom, centerOnPoint, move and autoZoom all change the
 * window through setScale. The grid, axes and material wedges live in a bitmap set as the view
 * background, so after a change of window or materials prepareBG has to run, while onDraw only
 * paints the samples on top. onSizeChanged supplies the plot size, and the scaling and background
 * work rely on it having run first.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Each constructor calls init, which creates the sample and material lists, the paints and the
 * gesture detectors before any other method can use them.
 */
public class PlotView extends View {

    /**
     * Size of the view minus padding, set in onSizeChanged; while it is zero, prepareBG returns
     * early.
     */
    private float mWidthView = 0;
    private float mHeightView = 0;

    /**
     * Plot area in pixels, equal to the view size; the pixel-per-unit factors are derived from it.
     */
    private float mWidthPlot = 0;
    private float mHeightPlot = 0;

    /**
     * Hard limits of the data plane; setScale snaps any window edge within 4 units of a limit onto
     * that limit.
     */
    private static final float MAX_X = 8000;
    private static final float MIN_X = -8000;
    private static final float MAX_Y = 8000;
    private static final float MIN_Y = -8000;

    /**
     * Full span of one axis (MAX_X - MIN_X); autoZoom divides it by the padded data range to get
     * the zoom factor.
     */
    private static final float MAX_AXIS = 16000;

    private static final float VALUE_SIZE = 8;
    /**
     * GRID_SIZE doubles as the data-unit step in setScale: 4 units is the edge snap distance and 5
     * units the smallest accepted window span.
     */
    private static final float GRID_SIZE = 1;
    private static final float GRID_SMALL_SIZE = .5f;
    private static final float GRID_BIG_SIZE = 5f;
    private static final float GRID_MARK_SIZE = 3;
    private static final float LAST_VALUE_SIZE = 16;

    private float mMaxX = MAX_X;
    private float mMinX = MIN_X;
    private float mMaxY = MAX_Y;
    private float mMinY = MIN_Y;

    /**
     * Pixels per data unit. Example: a 1600 px wide plot showing -8000..8000 gives 0.1. Zero until
     * the view has a size.
     */
    private float mConverterX = 0;
    private float mConverterY = 0;

    private Paint mValuePaint;

    private Paint mLastValuePaint;
    private Paint mMaterialWedgePaint;

    private Paint mBGGridPaint;
    private Paint mBGGridSmallPaint;
    private Paint mBGGridBigPaint;

    /**
     * addMaterial keeps at most one entry; prepareBG draws each as a 4° wedge from the origin.
     */
    private List<Material> mMaterials;


    /**
     * Samples in arrival order, capped at 50 by addPoint; the last entry is drawn as the current
     * value.
     */
    private List<PlotViewDisplayValue> mAllPoints;
    private PlotViewDisplayValue mRefPoint;

    /**
     * Pinch anchor in data units, taken at the start of a pinch; while set, zoom centres on it
     * instead of its own arguments.
     */
    private PointF mZoomPoint;

    private GestureDetector mDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Zoom factor from 1 (whole plane) to ZOOM_MAX_FACTOR; at 400 the window is 40 units wide.
     */
    private float mScaleFactor = 1;
    private static final float ZOOM_MAX_FACTOR = 400;

    /**
     * zooming stays true across the scale steps of one pinch so the anchor is taken once; zoomed
     * records that the current touch event produced a scale step.
     */
    private boolean zooming = false;
    private boolean zoomed = false;

    public PlotView(Context context) {
        super(context);
        setWillNotDraw( false );
        init();
    }

    public PlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw( false );
        init();
    }

    public PlotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw( false );
        init();
    }

    /**
     * Once 50 samples are held, the oldest is dropped. No invalidate is issued here, so the point
     * shows on the next redraw.
     */
    public void addPoint(short x, short y){
        if(mAllPoints.size() >= 50) mAllPoints.remove(0);
        mAllPoints.add(new PlotViewDisplayValue(x, y, mValuePaint));
    }

    /**
     * Replaces any existing material instead of adding to the list, then rebuilds the background
     * so the wedge appears.
     */
    public void addMaterial(Material material){
        mMaterials.clear();
        mMaterials.add(material);
        prepareBG();
    }

    public void clearMaterials(){
        mMaterials.clear();
        prepareBG();
    }

    /**
     * Example: setScale(7998, -500, 100, -100) snaps maxX to 8000 (it is over 7996) and sets x to
     * -500..8000; the y span of 200 is over 5, so y is applied too. An axis whose span is not over
     * 5 units is left as it was, which is how setScaleX and setScaleY keep the other axis by
     * passing 0, 0. Does not rebuild the background.
     */
    public void setScale(float maxX, float minX, float maxY, float minY){
        if(maxX > MAX_X - GRID_SIZE*4) maxX = MAX_X;
        if(maxY > MAX_Y - GRID_SIZE*4) maxY = MAX_Y;
        if(minX < MIN_X + GRID_SIZE*4) minX = MIN_X;
        if(minY < MIN_Y + GRID_SIZE*4) minY = MIN_Y;

        if(maxX > minX + GRID_SIZE * 5){
            mMaxX = maxX;
            mMinX = minX;
            mConverterX = mWidthPlot / (mMaxX - mMinX);
        }

        if(maxY > minY + GRID_SIZE * 5){
            mMaxY = maxY;
            mMinY = minY;
            mConverterY = mHeightPlot / (mMaxY - mMinY);
        }

    }

    public void setScaleX(float maxX, float minX){
        setScale(maxX, minX, 0, 0);
    }

    public void setScaleY(float maxY, float minY){
        setScale(0, 0, maxY, minY);
    }
    
    private void scaleRefTarget(){
        prepareBG();
    }

    /**
     * Slides the window one data unit at a time, keeping its width, until its centre is within 1
     * unit of (x, y) or its edge is within 1 unit of the plane limit. Example: window -800..800
     * and x = 3000 moves right until the centre is 2999, giving -3801..3799. The number of loop
     * passes grows with the distance moved.
     */
    private void centerOnPoint(float x, float y){

        float maxX = mMaxX;
        float minX = mMinX;
        float maxY = mMaxY;
        float minY = mMinY;
        float currentX = maxX - (maxX - minX)/2;
        float currentY = maxY - (maxY - minY)/2;

        do {
            if(x - currentX < -1 && minX > MIN_X + 1){
                minX--;
                maxX--;
                currentX = maxX - (maxX - minX)/2;
            } else {
                break;
            }
        } while (true);

        // In each pair of loops at most one moves the window: after the first has run, the
        // second's condition is false.
        do {
            if(x - currentX > 1 && maxX < MAX_X - 1){
                maxX++;
                minX++;
                currentX = maxX - (maxX - minX)/2;
            } else {
                break;
            }
        } while (true);

        do {
            if(y - currentY < -1 && minY > MIN_Y + 1){
                minY--;
                maxY--;
                currentY = maxY - (maxY - minY)/2;
            } else {
                break;
            }
        } while (true);

        do {
            if(y - currentY > 1 && maxY < MAX_Y - 1){
                maxY++;
                minY++;
                currentY = maxY - (maxY - minY)/2;
            } else {
                break;
            }
        } while (true);

        // setScale snaps the result to the plane limits and recomputes mConverterX/Y.
        setScale(maxX, minX, maxY, minY);
    }

    /**
     * Sets a window 16000/factor units wide on both axes, first centred on the origin and then
     * slid to the anchor. Example: factor 10 gives -800..800 before recentring. The anchor is
     * mZoomPoint when set, so zoomX and zoomY are used only when it is null, and centerOnPoint
     * reads them as data units.
     */
    public void zoom(float factor, float zoomX, float zoomY){

        float newMinXY = MIN_X / factor;
        float newMaxXY = MAX_X / factor;

        setScale(newMaxXY, newMinXY, newMaxXY, newMinXY);

        if(mZoomPoint != null){
            centerOnPoint(mZoomPoint.x, mZoomPoint.y);
        } else {
            centerOnPoint(zoomX, zoomY);
        }

        prepareBG();
    }

    /**
     * Converts a screen focus in pixels to data units using the current window; onScale calls it
     * before zoom changes that window. A focus of exactly (0, 0) clears the anchor.
     */
    public void setZoomPoint(float x, float y){
        if(x == 0 && y == 0){
            mZoomPoint = null;
        } else {
            mZoomPoint = new PointF(getUnscaledX(x), getUnscaledY(y));
        }
    }

    /**
     * Restores the whole plane and drops the anchor so later zooms do not recentre on it.
     */
    public void zoomOutMax(){
        setScale(MAX_X, MIN_X, MAX_X, MIN_X);
        mZoomPoint = null;
        prepareBG();
    }

    /**
     * x and y are onScroll distances in pixels, converted to data units; example: with mConverterX
     * 0.1, 50 px moves x by 500 units. x is added because a positive distance means the finger
     * moved left, revealing more to the right; y is subtracted because screen y grows downward. An
     * axis whose shifted window would leave the plane does not move at all, so panning stops at
     * the border.
     */
    public void move(float x, float y){
        x = x/mConverterX;
        y = y/mConverterY;
        float tmpMinX = mMinX + x;
        float tmpMaxX = mMaxX + x;

        if(tmpMinX >= MIN_X && tmpMaxX <= MAX_X){
            setScaleX( tmpMaxX > MAX_X - GRID_SIZE * 4 ?  MAX_X : tmpMaxX, tmpMinX < MIN_X + GRID_SIZE * 4 ? MIN_X : tmpMinX );
            scaleRefTarget();
        }

        float tmpMinY = mMinY - y;
        float tmpMaxY = mMaxY - y;
        if(tmpMinY >= MIN_Y && tmpMaxY <= MAX_Y){
            setScaleY( tmpMaxY > MAX_Y - GRID_SIZE * 4 ?  MAX_Y : tmpMaxY, tmpMinY < MIN_Y + GRID_SIZE * 4 ? MIN_Y : tmpMinY );
            scaleRefTarget();
        }
    }

    /**
     * Clears samples and the reference point; the background bitmap stays as it is.
     */
    public void clearAll(){
        mAllPoints.clear();
        mRefPoint = null;
        invalidate();
    }

    /**
     * Fits the window to the samples' bounding box plus 10% of each range. Example: x in -100..300
     * and y in 0..200 give ranges 440 and 220, factor 16000/440 ≈ 36.4 and a ±220 window slid to
     * about (100, 100), so roughly -120..320 on both axes. With no samples or only one, both
     * ranges are 0, the division yields infinity, and the factor is capped at 400.
     */
    public void autoZoom(){
        float min_X = 0;
        float max_X = 0;
        float min_Y = 0;
        float max_Y = 0;

        boolean firstElement = true;

        for(PlotViewDisplayValue value : mAllPoints){
            if(firstElement){
                min_X = value.getX();
                max_X = value.getX();
                min_Y = value.getY();
                max_Y = value.getY();
                firstElement = false;
            } else {
                if(value.getX() > max_X) max_X = value.getX();
                if(value.getX() < min_X) min_X = value.getX();
                if(value.getY() > max_Y) max_Y = value.getY();
                if(value.getY() < min_Y) min_Y = value.getY();
            }
        }

        float rangeX = max_X - min_X;
        float rangeY = max_Y - min_Y;

        //Range Value in prozent
        float percValue = 10;

        rangeX = rangeX + (rangeX * percValue)/100;
        rangeY = rangeY + (rangeY * percValue)/100;

        // Dividing by the larger range keeps both axes' data inside the square window.
        mScaleFactor = MAX_AXIS / Math.max(rangeX, rangeY);

        if(mScaleFactor > ZOOM_MAX_FACTOR) mScaleFactor = ZOOM_MAX_FACTOR;

        // A padded range over 16000 units, possible since samples are shorts, cannot be zoomed in
        // on, so the whole plane is shown.
        if(mScaleFactor < 1){
            mScaleFactor = 1;
            zoomOutMax();

        } else {
            // zoom centres on mZoomPoint if one is still stored, so the box centre is used only
            // when none is.
            zoom(mScaleFactor, (max_X + min_X)/2 ,(max_Y + min_Y)/2);
        }

    }

    private void init(){

        mDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(mScaleFactor != 1){
                    mScaleFactor = 1;
                    zoomOutMax();
                } else {
                    autoZoom();
                }

                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Each scroll step pans by the distance since the previous step.
                move(distanceX, distanceY);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Steps multiply so a pinch accumulates; the clamp keeps the factor in 1..400.
                mScaleFactor = mScaleFactor * detector.getScaleFactor();
                mScaleFactor = Math.max(1, Math.min(mScaleFactor, ZOOM_MAX_FACTOR));

                // The anchor is taken only on the first step of a pinch, from the window before
                // that step's zoom, so the pinch stays pinned to its first focus.
                if(!zooming) setZoomPoint(detector.getFocusX(), detector.getFocusY());
                zoom(mScaleFactor, detector.getFocusX(), detector.getFocusY());
                zoomed = true;
                zooming = true;
                return true;
            }
        });

        mMaterials = new ArrayList<>();

        mAllPoints = new ArrayList<>();

        mRefPoint = null;

        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(60);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setAntiAlias(true);

        // Shared by every sample created in addPoint.
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(Color.BLUE);
        mValuePaint.setStrokeWidth(VALUE_SIZE);

        Paint mRefValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRefValuePaint.setColor(Color.parseColor("#80FFC107"));

        // Paint for the newest sample, drawn with radius LAST_VALUE_SIZE.
        mLastValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLastValuePaint.setColor(Color.RED);
        mLastValuePaint.setStrokeWidth(VALUE_SIZE);

        mMaterialWedgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Gray fill at alpha 80 of 255, so the grid shows through the wedges.
        mMaterialWedgePaint.setColor(Color.argb(80, Color.red(Color.GRAY), Color.green(Color.GRAY), Color.blue(Color.GRAY)));
        mMaterialWedgePaint.setStrokeWidth(VALUE_SIZE);

        Paint mChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mChartPaint.setStrokeWidth(VALUE_SIZE);

        Paint mChartRefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mChartRefPaint.setStrokeWidth(VALUE_SIZE);

        TextPaint mBGGridTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mBGGridTextPaint.setColor(Color.LTGRAY);
        mBGGridTextPaint.setTextSize(14);
        mBGGridTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

        // Main grid lines every 1600 units use this paint, fine lines every 320 use the small one,
        // and the axes and edge ticks the big one.
        mBGGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGGridPaint.setStyle(Paint.Style.STROKE);
        mBGGridPaint.setColor(Color.LTGRAY);
        mBGGridPaint.setStrokeWidth(GRID_SIZE);

        mBGGridSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGGridSmallPaint.setStyle(Paint.Style.STROKE);
        mBGGridSmallPaint.setColor(Color.GRAY);
        mBGGridSmallPaint.setStrokeWidth(GRID_SMALL_SIZE);

        mBGGridBigPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGGridBigPaint.setStyle(Paint.Style.STROKE);
        mBGGridBigPaint.setColor(Color.LTGRAY);
        mBGGridBigPaint.setStrokeWidth(GRID_BIG_SIZE);

        Paint mValuePaint3Sigma = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint3Sigma.setStyle(Paint.Style.STROKE);
        mValuePaint3Sigma.setColor(Color.LTGRAY);
        mValuePaint3Sigma.setStrokeWidth(GRID_MARK_SIZE);

        Paint mValuePaintStyleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaintStyleStroke.setColor(Color.GREEN);
        mValuePaintStyleStroke.setStrokeWidth(VALUE_SIZE * 2);

        Paint mMarkerCircles = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerCircles.setStyle(Paint.Style.STROKE);
        mMarkerCircles.setColor(Color.GREEN);

        Paint mMarkerCirclesText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerCirclesText.setColor(Color.BLACK);
        mMarkerCirclesText.setTextSize(60);

        Paint mMarkerLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerLine.setStyle(Paint.Style.STROKE);
        mMarkerLine.setColor(Color.BLACK);
        mMarkerLine.setStrokeWidth(1);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float xpad = getPaddingLeft() + getPaddingRight();
        float ypad = getPaddingTop() + getPaddingBottom();

        mWidthView = w - xpad;
        mHeightView = h - ypad;

        mWidthPlot = mWidthView;
        mHeightPlot = mHeightView;

        mConverterX = mWidthPlot / (mMaxX - mMinX);
        mConverterY = mHeightPlot / (mMaxY - mMinY);

        prepareBG();
    }

    /**
     * Inverse of getScaledX/Y: turns a screen pixel into data units for the current window, with y
     * flipped so data y grows upward.
     */
    private float getUnscaledX(float x){
        return (x - getPaddingLeft())/mConverterX + mMinX;
    }

    private float getUnscaledY(float y){
        return (mHeightPlot + getPaddingTop() - y)/mConverterY + mMinY;
    }

    /**
     * Example: mMinX -8000, mConverterX 0.1 and no padding map x = 0 to 800 px; the y form
     * measures up from the bottom of the plot.
     */
    private float getScaledX(float x){
        return ((x - mMinX) * mConverterX + getPaddingLeft());
    }

    private float getScaledY(float y){
        return mHeightPlot + getPaddingTop() - (y - mMinY) * mConverterY;
    }

    /**
     * Returns the data point where a ray from the origin at angle degrees (0 along +x, 90 along
     * +y) meets the window border. The side is chosen by octant at the 45° multiples; that side's
     * coordinate is fixed and the other comes from PolarUtils.getOppositeDistance, with the angle
     * measured from that side's axis. 90 and 270 are checked first as exact vertical rays.
     */
    private float[] getEdgeCoordinatesFromAngle(float angle){
        float[] coordinates = new float[2];
        if(angle == 90){
            coordinates[0] = 0;
            coordinates[1] = mMaxY;
        } else if(angle == 270){
            coordinates[0] = 0;
            coordinates[1] = mMinY;
        } else if(angle <= 45){
            coordinates[0] = mMaxX;
            coordinates[1] = PolarUtils.getOppositeDistance(angle, coordinates[0]);
        } else if(angle < 90){
            coordinates[1] = mMaxY;
            coordinates[0] = PolarUtils.getOppositeDistance( Math.abs(angle - 90), coordinates[1]);
        } else if(angle <= 135){
            coordinates[1] = mMaxY;
            coordinates[0] = -PolarUtils.getOppositeDistance( Math.abs(angle - 90), coordinates[1]);
        } else if(angle <= 225){
            coordinates[0] = mMinX;
            coordinates[1] = PolarUtils.getOppositeDistance(angle, coordinates[0]);
        } else if(angle <= 270){
            coordinates[1] = mMinY;
            coordinates[0] = PolarUtils.getOppositeDistance( Math.abs(angle - 270), coordinates[1]);
        } else if(angle <= 315){
            coordinates[1] = mMinY;
            coordinates[0] = -PolarUtils.getOppositeDistance( Math.abs(angle - 270), coordinates[1]);
        } else if(angle >= 315){
            coordinates[0] = mMaxX;
            coordinates[1] = -PolarUtils.getOppositeDistance(360 - angle, coordinates[0]);
        }
        return coordinates;
    }

    private void drawChartPoint(Canvas canvas, PointF point, float size, Paint paint){
        // size is the circle's radius in pixels.
        canvas.drawCircle(getScaledX(point.x), getScaledY(point.y), size, paint);
    }

    private void drawRefPoint(Canvas canvas, PointF point, Paint paint){

        float scaledX = getScaledX(point.x);
        float scaledY = getScaledY(point.y);
        canvas.drawOval(new RectF(scaledX, scaledY, scaledX, scaledY), paint);

    }

    /**
     * Renders material wedges, grid, axes and edge ticks into a new bitmap of the view's size and
     * installs it as the background, so it shows the window as it was at call time.
     */
    public void prepareBG(){

        if(mWidthView <= 0 || mHeightView <= 0) return;

        Bitmap mBitmap = Bitmap.createBitmap((int) mWidthView, (int) mHeightView, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);

        for(Material material : mMaterials){

            // The wedge spans 2° either side of the material's angle.
            float startAngle = PolarUtils.addAngle(material.getAngle(), -2);
            float endAngle = PolarUtils.addAngle(material.getAngle(), 2);

            // After this, startAngle holds the larger angle. When the wedge straddles 0°, the
            // values are kept as they are, and the corner tests below are skipped.
            if(!(startAngle > endAngle)){
                float temp = startAngle;
                startAngle = endAngle;
                endAngle = temp;
            }

            float[] coordinatesStart = getEdgeCoordinatesFromAngle(endAngle);
            float[] coordinatesEnd = getEdgeCoordinatesFromAngle(startAngle);


            // Polygon order: origin, edge point at the smaller angle, edge point at the larger
            // angle, back to the origin.
            PointF[] drawingPoints = {new PointF(getScaledX(0), getScaledY(0)),
                    new PointF(getScaledX(coordinatesStart[0]), getScaledY(coordinatesStart[1])),
                    new PointF(getScaledX(coordinatesEnd[0]), getScaledY(coordinatesEnd[1])),
                    new PointF(getScaledX(0), getScaledY(0))};

            PointF mEdge = null;

            // If the wedge contains a 45° diagonal, the window corner is inserted between the two
            // edge points so the filled polygon follows the border. A wedge straddling 0°, whose
            // startAngle is then about 360 above endAngle, holds no corner.
            if(startAngle - endAngle > 180){
                mEdge = null;
            } else if(endAngle < 45 && startAngle > 45){
                mEdge = new PointF(getScaledX(mMaxX), getScaledY(mMaxY));
            } else if(endAngle < 135 && startAngle > 135){
                mEdge = new PointF(getScaledX(mMinX), getScaledY(mMaxY));
            } else if(endAngle < 225 && startAngle > 225){
                mEdge = new PointF(getScaledX(mMinX), getScaledY(mMinY));
            } else if(endAngle < 315 && startAngle > 315){
                mEdge = new PointF(getScaledX(mMaxX), getScaledY(mMinY));
            }

            // With a corner, the path visits it between the two edge points; without one, the four
            // points are joined in order.
            if(mEdge != null){
                Path mPath = new Path();
                mPath.moveTo(drawingPoints[0].x, drawingPoints[0].y);

                mPath.lineTo(drawingPoints[1].x, drawingPoints[1].y);
                mPath.lineTo(mEdge.x, mEdge.y);
                mPath.lineTo(drawingPoints[2].x, drawingPoints[2].y);
                mPath.lineTo(drawingPoints[3].x, drawingPoints[3].y);

                canvas.drawPath(mPath, mMaterialWedgePaint);

            } else {

                Path mPath = new Path();
                mPath.moveTo(drawingPoints[0].x, drawingPoints[0].y);

                for(int i = 1; i < drawingPoints.length; i++){
                    mPath.lineTo(drawingPoints[i].x, drawingPoints[i].y);
                }

                canvas.drawPath(mPath, mMaterialWedgePaint);
            }

        }

        // Fine lines at ±320, 640, 960 and 1280 units, inside the first main cell on each side;
        // MAX_X and MIN_X also serve for y because the plane is square.
        for(int i=1; i<5; i++){
            float xPos = MAX_X*i/25;
            canvas.drawLine(0, getScaledY(xPos), mWidthPlot, getScaledY(xPos), mBGGridSmallPaint);
            xPos = MIN_X*i/25;
            canvas.drawLine(0, getScaledY(xPos), mWidthPlot, getScaledY(xPos), mBGGridSmallPaint);
            float yPos = MAX_X*i/25;
            canvas.drawLine(getScaledX(yPos), 0, getScaledX(yPos), mHeightPlot, mBGGridSmallPaint);
            yPos = MIN_X*i/25;
            canvas.drawLine(getScaledX(yPos), 0, getScaledX(yPos), mHeightPlot, mBGGridSmallPaint);
        }

        for(int i=1; i<5; i++){
            // Main lines at ±1600, 3200, 4800 and 6400 units.
            float xPos = MAX_X*i/5;
            canvas.drawLine(0, getScaledY(xPos), mWidthPlot, getScaledY(xPos), mBGGridPaint);
            xPos = MIN_X*i/5;
            canvas.drawLine(0, getScaledY(xPos), mWidthPlot, getScaledY(xPos), mBGGridPaint);
            float yPos = MAX_X*i/5;
            canvas.drawLine(getScaledX(yPos), 0, getScaledX(yPos), mHeightPlot, mBGGridPaint);
            yPos = MIN_X*i/5;
            canvas.drawLine(getScaledX(yPos), 0, getScaledX(yPos), mHeightPlot, mBGGridPaint);

            // small grid lines between the main grid lines on both sides of the axes
            for(int j=1; j<5; j++){
                // Example: i = 2, j = 3 gives 3200 + 960 = 4160, and its mirror -4160.
                float smallPos = MAX_X*i/5 + MAX_X*j/25;
                canvas.drawLine(0, getScaledY(smallPos), mWidthPlot, getScaledY(smallPos), mBGGridSmallPaint);
                float smallNeg = MIN_X*i/5 + MIN_X*j/25;
                canvas.drawLine(0, getScaledY(smallNeg), mWidthPlot, getScaledY(smallNeg), mBGGridSmallPaint);
                canvas.drawLine(getScaledX(smallPos), 0, getScaledX(smallPos), mHeightPlot, mBGGridSmallPaint);
                canvas.drawLine(getScaledX(smallNeg), 0, getScaledX(smallNeg), mHeightPlot, mBGGridSmallPaint);
            }
        }

        // Axes through the data origin, which lie off screen once the window is panned away from
        // it.
        canvas.drawLine(0, getScaledY(0), mWidthPlot, getScaledY(0), mBGGridBigPaint);
        canvas.drawLine(getScaledX(0), 0, getScaledX(0), mHeightPlot, mBGGridBigPaint);

        // Ticks at the quarter points of the left and bottom edges, fixed in pixels whatever the
        // window.
        canvas.drawLine(0, 3 * mHeightPlot/4, 10, 3 * mHeightPlot/4, mBGGridBigPaint);
        canvas.drawLine(0, mHeightPlot/2, 10, mHeightPlot/2, mBGGridBigPaint);
        canvas.drawLine(0, mHeightPlot/4, 10, mHeightPlot/4, mBGGridBigPaint);

        canvas.drawLine(mWidthPlot/4, mHeightPlot - 10, mWidthPlot/4, mHeightPlot, mBGGridBigPaint);
        canvas.drawLine(mWidthPlot/2, mHeightPlot - 10, mWidthPlot/2, mHeightPlot, mBGGridBigPaint);
        canvas.drawLine(3 * mWidthPlot/4, mHeightPlot - 10, 3 * mWidthPlot/4, mHeightPlot, mBGGridBigPaint);

        // The new bitmap replaces the earlier background; invalidate repaints the samples over it.
        setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), mBitmap));

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the reference point and samples are painted per frame; grid and wedges come from
        // the background.
        super.onDraw(canvas);

        if(mRefPoint != null){
            drawRefPoint(canvas, mRefPoint.getPoint(), mRefPoint.getPaint());
        }

        if(mAllPoints.size() > 0){
            for(PlotViewDisplayValue value : mAllPoints){
                // lastIndexOf checks whether this entry sits at the end of the list, the newest
                // sample, drawn larger in red; it scans the list for each entry, so a frame costs
                // up to 50 by 50 comparisons.
                if(mAllPoints.lastIndexOf(value) == mAllPoints.size() - 1) {
                    drawChartPoint(canvas , value.getPoint(), LAST_VALUE_SIZE, mLastValuePaint);
                } else {
                    drawChartPoint(canvas , value.getPoint(), VALUE_SIZE, value.getPaint());
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event goes to the scale detector first; only when it produced no scale step is the
        // pinch marked over and the event passed on, so events that scale are not also read as
        // scrolls or taps. Always returns true so the view keeps receiving the gesture.
        zoomed = false;

        scaleDetector.onTouchEvent(event);

        if(!zoomed){
            zooming = false;
            mDetector.onTouchEvent(event);
        }

        return true;
    }

}
