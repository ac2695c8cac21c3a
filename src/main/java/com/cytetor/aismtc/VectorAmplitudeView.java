/*
 * Draws a circular dial on which a sliding window of 2D vector samples is plotted by direction and
 * magnitude. Below the dial it draws a history of scalar signals as closed paths, each with its
 * latest value in a label. It also draws marker wedges and two angular areas, a main one and a
 * grey one, that VectorAmplitudeViewMovableArea paints and drags. onSizeChanged computes the
 * geometry and scale factors that onDraw and both areas use, so it must run before the first
 * meaningful draw. When the extra-angle mode is on, every angle goes through a rotation and
 * VectorAmplitudeUtils.convertAngle on the way in. Touch drags are mapped back by the inverse
 * steps before listeners get them.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VectorAmplitudeView extends View {
	private static final int TICK_LINE_WIDTH = 10;
	private static final int LINE_WIDTH = 4;
	/**
	 * Full-scale magnitude: the default for mAmplitudeMax, and the fixed value that maps to the
	 * dial radius in onDraw.
	 */
	private static final float AMPLITUDE_MAX = 8000f;
	/**
	 * Subtracted from the dial diameter and from the height of the bottom chart.
	 */
	private static final float BACKGROUND_AMPLITUDE_TOP_MARGIN = 60f;
	/**
	 * Vertical step between value labels stacked at the right edge, one row per signal.
	 */
	private static final float AMPLITUDE_TEXT_HEIGHT = 80f;
	/**
	 * Gap from the view's top-left corner to the dial's bounding box.
	 */
	public static final float PADDING_FOR_EXTRA_PART = 30f;
	/**
	 * Floor for the auto-scaled maximum when it is rebuilt in addValue or reset in clearPoints.
	 */
	private static float MIN_AMPLITUDE = 50f;

	public interface ModifySelectionListener
	{
		/**
		 * Gets the main area's start and stop angles and then the grey area's, in caller angle
		 * space, on each drag move.
		 */
		public void onModifySelection(float start, float stop, float gray_start, float gray_stop);
	}
	
	private Paint mCirclePaint;
	private Paint mValuePaint;
	private Paint mAxisPaint;
	private Paint mHourTickPaint;
	private Paint mOrangeTickPaint;
	private Paint mGrayTickPaint;
	private Paint mCircleBorderPaint;
	private Paint mPointsPaint;
	private Paint mCurrentAngleValueLinePaint;
	private Paint mCurrentAngleValueFillPaint;
	private Paint mAmplitudeValueTextPaint; 
	private Paint mAmplitudeValueBorderPaint;
	/**
	 * Dial geometry in pixels, filled in by onSizeChanged and copied into both movable areas.
	 */
	private float mRadius;
	private float mDiameter;
	private float mCenterX;
	private float mCenterY;
	private RectF mCircleBounds = new RectF();
	/**
	 * Horizontal pixels per sample index in the bottom chart, so that MAX_POINTS samples span the
	 * width.
	 */
	private float mAmplitudeConverterX = 0;
	/**
	 * Vertical pixel factor for the bottom chart. In fixed mode it is pixels per square root of a
	 * value; in auto-scale mode it is height divided by mAmplitudeMax.
	 */
	private float mAmplitudeConverterY = 0;
	/**
	 * Scale for the bottom chart. In auto-scale mode addValue makes it follow the largest
	 * magnitude in mPoints.
	 */
	private float mAmplitudeMax = AMPLITUDE_MAX;
	private boolean usedAutoScaleAmplitude = false;
	private ArrayList<Float> mExtraSignal;
	private boolean mUsedExtraAngle = false;
	/**
	 * Range and rotation used by VectorAmplitudeUtils to map caller angles to dial angles when
	 * mUsedExtraAngle is set.
	 */
	private float mExtraAngleStart = 0.0f;
	private float mExtraAngleStop = 0.0f;
	private float mRotationToDo = 0.0f;
	private boolean mDisplayExtraSignal = false;
	public VectorAmplitudeView(Context context) {
		super(context);
		init();
	}

	public VectorAmplitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VectorAmplitudeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMarkers = new ArrayList<VectorAmplitudeViewMarker>();
		mSignals = new ArrayList<VectorAmplitudeViewSignal>();
		mMovableListeners = new ArrayList<ModifySelectionListener>();
		mPoints = new ArrayList<PointF>();
		mExtraSignal = new ArrayList<Float>();
		
		mBounds = new RectF(-AMPLITUDE_MAX,AMPLITUDE_MAX,AMPLITUDE_MAX, -AMPLITUDE_MAX);
		
		Paint backgroundAmplitudePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundAmplitudePaint.setStyle(Paint.Style.FILL);
		backgroundAmplitudePaint.setStrokeWidth(4f);
		backgroundAmplitudePaint.setColor(Color.BLUE);
		backgroundAmplitudePaint.setAntiAlias(true);
		backgroundAmplitudePaint.setAlpha(50);
		
		Paint backgroundAmplitudeTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundAmplitudeTopPaint.setStyle(Paint.Style.FILL);
		backgroundAmplitudeTopPaint.setStrokeWidth(4f);
		backgroundAmplitudeTopPaint.setColor(Color.GREEN);
		backgroundAmplitudeTopPaint.setAntiAlias(true);
		backgroundAmplitudeTopPaint.setAlpha(50);
		
		mHourTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHourTickPaint.setStyle(Paint.Style.STROKE);
		mHourTickPaint.setStrokeWidth(TICK_LINE_WIDTH);
		mHourTickPaint.setColor(Color.BLACK);
		
		mOrangeTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOrangeTickPaint.setStyle(Paint.Style.STROKE);
		mOrangeTickPaint.setStrokeWidth(TICK_LINE_WIDTH);
		mOrangeTickPaint.setColor(Color.parseColor("#FFA500"));
		
		mGrayTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGrayTickPaint.setStyle(Paint.Style.STROKE);
		mGrayTickPaint.setStrokeWidth(TICK_LINE_WIDTH);
		mGrayTickPaint.setColor(Color.LTGRAY);
		
		Paint shadowPaint = new Paint(0);
		shadowPaint.setColor(Color.GRAY);
		shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setColor(Color.WHITE);

		mCircleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCircleBorderPaint.setStyle(Paint.Style.STROKE);
		mCircleBorderPaint.setStrokeWidth(5f);
		mCircleBorderPaint.setColor(Color.BLACK);
		
		mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mValuePaint.setStrokeWidth(4f);
		mValuePaint.setColor(Color.RED);

		mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAxisPaint.setStrokeWidth(1f);
		mAxisPaint.setColor(Color.GRAY);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(40f);
		
		mPointsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointsPaint.setColor(Color.BLUE);
		mPointsPaint.setStrokeWidth(8f);
		
		mAmplitudeValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAmplitudeValueTextPaint.setColor(Color.BLACK);
		mAmplitudeValueTextPaint.setTextSize(60f);
		
		mAmplitudeValueBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAmplitudeValueBorderPaint.setStyle(Paint.Style.STROKE);
		mAmplitudeValueBorderPaint.setColor(Color.BLACK);
		mAmplitudeValueBorderPaint.setStrokeWidth(1f);
		
		mCurrentAngleValueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentAngleValueLinePaint.setStyle(Paint.Style.STROKE);
		mCurrentAngleValueLinePaint.setColor(Color.argb(100, 255, 0, 128));
		mCurrentAngleValueLinePaint.setStrokeWidth(12f);
		
		mCurrentAngleValueFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentAngleValueFillPaint.setStyle(Paint.Style.FILL);
		mCurrentAngleValueFillPaint.setColor(Color.argb(100, 255, 0, 128));
		
	}
	
	/**
	 * The color's own alpha is replaced by 100 of 255, so the dial face is always
	 * semi-transparent; both areas get the unmodified color.
	 */
	public void setCircleBackground(int color)
	{
		mCirclePaint.setColor(color);
		mCirclePaint.setAlpha(100);
		mMovableArea.setCircleBackground(color);
		mMovableAreaGrey.setCircleBackground(color);
	}
	
	private List<ModifySelectionListener>				mMovableListeners;
	
	/**
	 * Listeners are called in the order added on every drag move; adding the same one twice makes
	 * it fire twice.
	 */
	public void addMovableListener(ModifySelectionListener list)
	{
		mMovableListeners.add(list);
	}
	
	/**
	 * Euclidean length of the vector, e.g. (3, 4) gives 5.
	 */
	private float computeAmplitude(float x, float y)
	{
		return (float) Math.sqrt((x*x + y*y));
	}
		
	/**
	 * Newest sample. onDraw finds it among mPoints by reference to draw it larger and to anchor
	 * the direction line.
	 */
	private PointF mLastPoint;
	/**
	 * When enabled, the direction line uses mExtraLineAngle instead of the newest sample's angle,
	 * and it is drawn only while mExtraLineDisplayed is set.
	 */
	private boolean mUseExtraLineLogic = false;
	private boolean mExtraLineDisplayed = false;
	private float mExtraLineAngle = 0;
	public void setExtraLineLogicState(boolean state) {
		mUseExtraLineLogic = state;
	}
	public void setExtraLineParameters(float angle, boolean displayed) {
		mExtraLineAngle = angle;
		mExtraLineDisplayed = displayed;
	}

	

	/**
	 * Capacity of every sliding history in this view, and 49 intervals for the chart's x spacing.
	 */
	private final int MAX_POINTS = 50;
	private ArrayList<PointF> mPoints;
	/**
	 * Appends a sample and drops the oldest past MAX_POINTS. In auto-scale mode it keeps
	 * mAmplitudeMax equal to the largest magnitude still in the window, with a floor of
	 * MIN_AMPLITUDE.
	 */
	public synchronized void addValue(short x, short y)
	{
		PointF p = new PointF(x, y);
		mLastPoint  = p;
		// Looking for the max limit point
		// Keep a known min value (MIN_AMPLITUDE) to detect when a line (max value) is out of the amplitude view
		// If removing one point and it was not the max FOR THE AMPLITUDE VIEW, just compute the new max with standard min point
		float new_scale = Float.NaN;
		boolean changed = false;
		mPoints.add(p);
	    // new_scale stays NaN unless a sample is evicted in auto-scale mode, so the rescan below
	    // runs only when an old sample leaves.
	    if(mPoints.size() > MAX_POINTS)
	    {
	    	if(usedAutoScaleAmplitude == true)
	    	{
		    	PointF pExtreme = mPoints.get(0);
		    	float old_scale = computeAmplitude(pExtreme.x, pExtreme.y);
		    	new_scale = old_scale;
	    	}
	    	mPoints.remove(0);
	    }
	    if(usedAutoScaleAmplitude == true)
	    {
	    	float currentamp = computeAmplitude(p.x, p.y);
	    	// A new sample at or above the current max simply becomes the max, with no scan.
	    	if(currentamp >= mAmplitudeMax)
	    	{
	    		changed = true;
	    		mAmplitudeMax = currentamp;
	    	}
	    	else if(!Float.isNaN(new_scale) && new_scale >= mAmplitudeMax)
	    	{
	    		// Let's compute a new max
	    		changed = true;
	    		// The evicted sample held the max, so rescan from the floor. Example: max 900 held
	    		// by the evicted sample, new sample 300, largest remaining 600, so the new max is
	    		// 600.
	    		mAmplitudeMax = MIN_AMPLITUDE;
	    		for(PointF pf : mPoints)
	    		{
	    			float tmpamp = computeAmplitude(pf.x, pf.y);
	    	    	if(tmpamp > mAmplitudeMax)
	    	    	{
	    	    		mAmplitudeMax = tmpamp;
	    	    	}
	    		}
	    	}
	    	if(changed)
	    		mAmplitudeConverterY = (mHeight - (LINE_WIDTH)) / mAmplitudeMax;
	    }
		invalidate();
	}
	
	/**
	 * Turning the display off also empties the stored extra values, so turning it on again starts
	 * from an empty history.
	 */
	public synchronized void setDisplayExtraSignal(boolean display)
	{
		mDisplayExtraSignal = display;
		if(display == false)
		{
			mExtraSignal.clear();
		}
	}
	
	public synchronized boolean getDisplayExtraSignalState()
	{
		return mDisplayExtraSignal;
	}
	
	/**
	 * Stores the range used for mapping angles. Setters that convert at call time, such as
	 * setAreaAngles, use whatever values are stored then.
	 */
	public synchronized void setUseExtraAngle(boolean state, float start, float stop)
	{
		mUsedExtraAngle = state;
		mExtraAngleStart = start;
		mExtraAngleStop = stop;
	}
	
	public synchronized void setRotationToDo(float angle)
	{
		// Net offset of -21 degrees from the given angle, e.g. 30 becomes 9.
		mRotationToDo = angle + 90 - 111;
	}
	
	/**
	 * Both overloads synchronize on this view, so the nested addValue call re-enters the same
	 * lock; the extra value is capped to MAX_POINTS like the samples.
	 */
	public synchronized void addValue(short x, short y, short extra)
	{
		mExtraSignal.add((float)extra);
		if(mExtraSignal.size() > MAX_POINTS)
		    mExtraSignal.remove(0);
		addValue(x,y);
	}
	
	private List<VectorAmplitudeViewMarker> mMarkers;
	
	/**
	 * Add a marker to the chosen angle
	 * @param name : Name of the markers
	 * @param col  : color of the marker
	 * @param angle : the position of the marker
	 * @param precision : the +/-  precision around the markers
	 */
	public void addMarker(String name, int col, float angle, float precision)
	{
		VectorAmplitudeViewMarker mk = new VectorAmplitudeViewMarker(name, col, angle, precision);
		mMarkers.add(mk);
	}
	
	public void addMarker(String name, int col, float angle, float precision, boolean border)
	{
		VectorAmplitudeViewMarker mk = new VectorAmplitudeViewMarker(name, col, angle, precision, border);
		mMarkers.add(mk);
	}
	
	/**
	 * Removes only the first marker with that name, and returns right away, so the list is not
	 * changed again while the for-each iterates; a null name throws on compareTo.
	 */
	public void removeMarkerByName(String name)
	{
		for(VectorAmplitudeViewMarker mk : mMarkers)
		{
			if(name.compareTo(mk.getName()) == 0)
			{
				mMarkers.remove(mk);
				return;
			}
		}
	}
	
	public void clearMarkers()
	{
		mMarkers.clear();
	}
	
	private List<VectorAmplitudeViewSignal> mSignals;
	/**
	 * A signal's index is its position in insertion order. addSignalPoint uses it, and onDraw uses
	 * it to pick the label row.
	 */
	public void addSignal(String name, int col)
	{
		VectorAmplitudeViewSignal mk = new VectorAmplitudeViewSignal(name, col);
		mSignals.add(mk);
	}
	
	public void removeSignalByName(String name)
	{
		for(VectorAmplitudeViewSignal mk : mSignals)
		{
			if(name.compareTo(mk.getName()) == 0)
			{
				mSignals.remove(mk);
				return;
			}
		}
	}
	
	private boolean mDisplayAngleValue = false;
	public void setDisplayAngleValue(boolean display)
	{
		mDisplayAngleValue = display;
	}
	
	public int getSignalCount()
	{
		return mSignals.size();
	}
	
	/**
	 * Out-of-range indexes are ignored silently. No invalidate is issued here, so the value
	 * appears on the next redraw.
	 */
	public void addSignalPoint(int index, float value)
	{
		if(index < 0)
			return;
		if(index >= mSignals.size())
			return;
		mSignals.get(index).Values.add(value);
	    if(mSignals.get(index).Values.size() > MAX_POINTS)
	    {
	    	mSignals.get(index).Values.remove(0);
	    }
	}
	
	public void clearSignalPoints()
	{
		for(VectorAmplitudeViewSignal mk : mSignals)
		{
			mk.Values.clear();
		}
	}
	
	
	/**
	 * Besides emptying the histories, resets the vertical scale. Example in fixed mode with height
	 * 800: (800 - 4 - 60) / sqrt(8000) is about 8.23, so a value of 8000 rises 736 px.
	 */
	public synchronized void clearPoints()
	{
		mPoints.clear();
		mExtraSignal.clear();
		if(usedAutoScaleAmplitude == true)
		{
			mAmplitudeMax = MIN_AMPLITUDE;
			mAmplitudeConverterY = (mHeight - (LINE_WIDTH)) / mAmplitudeMax;
		}
		else
		{
			double tmp = mHeight - (LINE_WIDTH) - BACKGROUND_AMPLITUDE_TOP_MARGIN;
			tmp = tmp / Math.sqrt(mAmplitudeMax);
	    	mAmplitudeConverterY = (float)tmp;
		}
	}
	
	/**
	 * Main and grey angular areas; each gets the same geometry and parameters and keeps its own
	 * angles.
	 */
	private VectorAmplitudeViewMovableArea		mMovableArea = new VectorAmplitudeViewMovableArea();
	private VectorAmplitudeViewMovableArea		mMovableAreaGrey = new VectorAmplitudeViewMovableArea();
	private boolean								mDisplayMovableArea = false;
	private boolean								mDisplayMovableAreaGrey = false;
	RectF										mBounds;
	/**
	 * "#" prints whole numbers, e.g. 1234.7 as 1235; "#.##" keeps at most two decimals.
	 */
	private DecimalFormat amplitudeFormatter = new DecimalFormat("#");
	private DecimalFormat angleFormatter = new DecimalFormat("#.##");

	public void setDisplayBackgroundAmplitude()
	{
		invalidate();
	}
	
	/**
	 * Only switches the main area on; nothing here switches it off. Touch handling also depends on
	 * this flag.
	 */
	public void setDisplayMovableArea()
	{
		mDisplayMovableArea = true;
		invalidate();
	}
	
	public void setDisplayMovableAreaGray(boolean display)
	{
		mDisplayMovableAreaGrey = display;
		invalidate();
	}
	private Path mSignalPath = new Path();
	
	public void setMovableAreaParameters(boolean movable, int type)
	{
		mMovableArea.setParameters(movable, type);
		mMovableAreaGrey.setParameters(movable, type);
	}
	
	/**
	 * Converts at call time: rotate by mRotationToDo, then map into the extra range. onTouchEvent
	 * applies the inverse steps in reverse order, so angles given here come back unchanged to
	 * listeners.
	 */
	public void setAreaAngles(float start, float stop)
	{
	
		float startat = start;
		float stopat  = stop;
		if(mUsedExtraAngle == true)
		{
			startat = VectorAmplitudeUtils.doRotation(start, mRotationToDo);
			stopat = VectorAmplitudeUtils.doRotation(stop, mRotationToDo);
			startat = VectorAmplitudeUtils.convertAngle(mExtraAngleStart, mExtraAngleStop, startat);
			stopat = VectorAmplitudeUtils.convertAngle(mExtraAngleStart, mExtraAngleStop, stopat);
		}
		mMovableArea.setAreaAngles(startat, stopat);
	}
	
	public void setAreaGrayAngles(float start, float stop) // for grayed area
	{
		float startat = start;
		float stopat  = stop;
		if(mUsedExtraAngle == true)
		{
			startat = VectorAmplitudeUtils.doRotation(start, mRotationToDo);
			stopat = VectorAmplitudeUtils.doRotation(stop, mRotationToDo);
			startat = VectorAmplitudeUtils.convertAngle(mExtraAngleStart, mExtraAngleStop, startat);
			stopat = VectorAmplitudeUtils.convertAngle(mExtraAngleStart, mExtraAngleStop, stopat);
		}
		mMovableAreaGrey.setAreaAngles(startat, stopat);
	}
	
	private float mWidth = 0;
	private float mHeight = 0;
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Account for padding
		float xpad = getPaddingLeft() + getPaddingRight();
		float ypad = getPaddingTop() + getPaddingBottom();

		mWidth = w - xpad;
		mHeight = h - ypad;

		mDiameter = Math.min(mWidth, mHeight) - (BACKGROUND_AMPLITUDE_TOP_MARGIN);

	    mCircleBounds = new RectF(0f, 0f, mDiameter, mDiameter);	

	    mCircleBounds.offsetTo(PADDING_FOR_EXTRA_PART, PADDING_FOR_EXTRA_PART);
	    if(mWidth > mHeight)
		{
			// The dial is centered horizontally only when the view is wider than tall; otherwise
			// it stays at the left offset.
			mCircleBounds.offsetTo((mWidth - mHeight)/2 + PADDING_FOR_EXTRA_PART, PADDING_FOR_EXTRA_PART);
		}
				
	    mRadius = mDiameter / 2;
	    mCenterX = mRadius + PADDING_FOR_EXTRA_PART;
	    mCenterY = mRadius + PADDING_FOR_EXTRA_PART;
	    if(mWidth > mHeight)
	    	mCenterX += (mWidth - mHeight)/2;
	    
	    mMovableArea.setCenterX(mCenterX);
	    mMovableArea.setCenterY(mCenterY);
		mMovableArea.setRadius(mRadius);
	    mMovableArea.setCircleBounds(mCircleBounds);
	    
	    mMovableAreaGrey.setCenterX(mCenterX);
	    mMovableAreaGrey.setCenterY(mCenterY);
		mMovableAreaGrey.setRadius(mRadius);
	    mMovableAreaGrey.setCircleBounds(mCircleBounds);
	    
	    float w_divider = MAX_POINTS-1;
	    mAmplitudeConverterX = (mWidth - LINE_WIDTH) / w_divider;
	    // Same scale rules as clearPoints, recomputed here because they depend on the new height.
	    if(usedAutoScaleAmplitude == true)
	    	mAmplitudeConverterY = (mHeight - (LINE_WIDTH)) / mAmplitudeMax;
	    else
	    {
	    	double tmp = mHeight - (LINE_WIDTH) - BACKGROUND_AMPLITUDE_TOP_MARGIN;
	    	tmp = tmp / Math.sqrt(mAmplitudeMax);
	    	mAmplitudeConverterY = (float)tmp;
	    }
	    
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw the face
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mCirclePaint);

        if(mDisplayMovableArea == true && mMovableArea.isMovable() == false) {
        	mMovableArea.paint(canvas);
        }
        if(mDisplayMovableAreaGrey == true && mMovableAreaGrey.isMovable() == false) {
        	mMovableAreaGrey.paint(canvas);
        }
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mCircleBorderPaint);
        
        // Tick length is a twentieth of the radius, but never below 10 px; radius 370 gives 18.5.
        float max_tick_size = Math.max(mRadius / 20, 10);
        // 12 ticks, every 30 degrees starting at -PI
        float rad = (float) -Math.PI;
        // Each tick runs from the rim inward by the tick length; y is subtracted from the center
        // because screen y grows downward, so angles run counterclockwise.
        for (int i = 0; i < 12; i++) {
        	float tiky1 = (float) (mRadius * Math.sin(rad)); 
        	float tikx1 = (float) (mRadius * Math.cos(rad)); 
        	float tiky2 = mCenterY  - tiky1;
        	float tikx2 = mCenterX  + tikx1;
        	
        	tiky1      = (mRadius - max_tick_size) / mRadius * tiky1;
        	tikx1      = (mRadius - max_tick_size) / mRadius * tikx1;
        	tiky1 = mCenterY  - tiky1;
        	tikx1 = mCenterX  + tikx1;
        	
            canvas.drawLine(tikx1, tiky1, tikx2, tiky2, mHourTickPaint);
            rad += (float) (Math.PI / 6);
        }

        if(mDisplayMovableArea == true && mMovableArea.isMovable() == false) {
        	//Draw ticks for start / stop of green area
        	float start_angle =  mMovableArea.getStartAngle();
        	float stop_angle = mMovableArea.getStopAngle();
        	
        	for (int i = 0; i < 2; i++)
        	{
        		float angle = start_angle;
        		if(i == 1)
        			angle = stop_angle;
	   	        double angleRad = Math.toRadians(angle);

	        	// Area edge ticks start outside the rim at radius plus tick length and end at that
	        	// vector scaled by (r - 2t) / r. With r=370 and t=18.5 they span 349.65 to 388.5
	        	// px from the center.
	        	float tiky1 =   (float) ((mRadius + max_tick_size * 1) * Math.sin(angleRad)); 
	        	float tikx1 =   (float) ((mRadius + max_tick_size * 1) * Math.cos(angleRad)); 
	        	float tiky2 =   mCenterY - tiky1;
	        	float tikx2 =   mCenterX + tikx1;
	        	tiky1      = (mRadius - 2* max_tick_size) / mRadius * tiky1;
	        	tikx1      = (mRadius - 2* max_tick_size) / mRadius * tikx1;
	        	tiky1 = mCenterY  - tiky1;
	        	tikx1 = mCenterX  + tikx1;
	        	
	            canvas.drawLine(tikx1, tiky1, tikx2, tiky2, mOrangeTickPaint);
        	}
        }

        if(mDisplayMovableAreaGrey == true && mMovableAreaGrey.isMovable() == false) {
        	//Draw ticks for start / stop of grey area
        	float start_angle =  mMovableAreaGrey.getStartAngle();
        	float stop_angle = mMovableAreaGrey.getStopAngle();
        	
        	for (int i = 0; i < 2; i++)
        	{
        		float angle = start_angle;
        		if(i == 1)
        			angle = stop_angle;
	   	        double angleRad = Math.toRadians(angle);

	        	float tiky1 =   (float) ((mRadius + max_tick_size * 1) * Math.sin(angleRad)); 
	        	float tikx1 =   (float) ((mRadius + max_tick_size * 1) * Math.cos(angleRad)); 
	        	float tiky2 =   mCenterY - tiky1;
	        	float tikx2 =   mCenterX + tikx1;
	        	tiky1      = (mRadius - 2* max_tick_size) / mRadius * tiky1;
	        	tikx1      = (mRadius - 2* max_tick_size) / mRadius * tikx1;
	        	tiky1 = mCenterY  - tiky1;
	        	tikx1 = mCenterX  + tikx1;
	        	
	            canvas.drawLine(tikx1, tiky1, tikx2, tiky2, mGrayTickPaint);
        	}
        }
        
        // Drawing amplitude signals
        int i = 0;
        // Hold the last chart point, then are reused as the previous dial point for the connecting
        // lines further down.
        float pixel_X = 0;
        float pixel_Y = 0;
        for(VectorAmplitudeViewSignal mk : mSignals)
        {
            mSignalPath.reset();
        	// Each signal is a closed shape from the bottom-left corner, through one vertex per
        	// value, back down to the baseline under the last value.
        	mSignalPath.moveTo(0, mHeight + getPaddingTop());
        	for(int j = 0; j <  mk.Values.size();j++)
        	{
        	    float value = mk.Values.get(j);
        		pixel_X = LINE_WIDTH/2 + mAmplitudeConverterX * j;
        		// Heights use the square root of the value, so a value four times larger rises
        		// twice as high.
        		pixel_Y = mHeight + getPaddingTop() - LINE_WIDTH - (float)(mAmplitudeConverterY * Math.sqrt(value));
        		mSignalPath.lineTo(pixel_X, pixel_Y);
        	}
        	mSignalPath.lineTo(pixel_X, mHeight + getPaddingTop());
        	mSignalPath.close();
        			
        	canvas.drawPath(mSignalPath, mk.getPaint()); 
        	
        	// Let's display the signal amplitude value on the right 
        	// of the vector amplitude view, in the same color as the signal

        	if(mk.Values.size() >= 1)
        	{

        	    // Only the newest value is labeled, inside a box reaching to the right edge and
        	    // filled with the signal's own paint.
        	    float value = mk.Values.get(mk.Values.size()-1);
           		String amplitude = amplitudeFormatter.format(value);
        		float textlength = mAmplitudeValueTextPaint.measureText(amplitude);
        		float left = mWidth - getPaddingRight() - textlength - 30;
        		float top = mHeight + getPaddingTop() - 30 - (i*AMPLITUDE_TEXT_HEIGHT);
        		canvas.drawText(amplitude, left, top, mAmplitudeValueTextPaint);
        		canvas.drawRect(left-20, top - 60, mWidth, top + 10, mk.getPaint());
        		canvas.drawRect(left - 20, top - 60, mWidth, top + 10, mAmplitudeValueBorderPaint);
        	}
        	i++;
        }
        
        // Drawing markers on the vector amplitude view
        for(VectorAmplitudeViewMarker mk : mMarkers)
        {
        	// Marker angles go through the same mapping as the areas when the extra-angle mode is
        	// on.
        	float flt1 = .0f;
        	float angle = mk.getAngle();
        	if(mUsedExtraAngle == true)
			{
			    flt1 = VectorAmplitudeUtils.doRotation(angle, mRotationToDo);
			    angle = VectorAmplitudeUtils.convertAngle(mExtraAngleStart, mExtraAngleStop, flt1);
			}
        	// drawArc measures clockwise while dial angles run counterclockwise, hence 360 -
        	// angle. A marker at 45 with precision 5 sweeps 10 degrees from 310.
        	angle = 360-angle;
        	canvas.drawArc(mCircleBounds, angle - mk.getPrecision(), mk.getPrecision()*2, true, mk.getPaint());
        }
        
        // Horizontal and vertical axes through the center, clipped to the dial box.
        canvas.drawLine(mCircleBounds.left, mCenterY, mCircleBounds.right, mCenterY, mAxisPaint);
        canvas.drawLine(mCenterX, mCircleBounds.top, mCenterX, mCircleBounds.bottom, mAxisPaint);

        boolean firstloop = true;
        
        // Draws the circle view signals
        for(PointF p : mPoints)
        {
        	// atan2 gives the angle in degrees in (-180, 180], with 0 pointing right.
        	float Amplitude = (float) Math.sqrt(p.x*p.x + p.y*p.y);
        	double radianAngle = Math.atan2(p.y, p.x);
        	float Angle = (float)Math.toDegrees((float)radianAngle);
        	
        	if(mUsedExtraAngle == true)
			{
			    float flt1 = VectorAmplitudeUtils.doRotation(Angle, mRotationToDo);
			    // Samples use the fixed range 120 to -120 here, not the stored mExtraAngleStart
			    // and mExtraAngleStop.
			    Angle = VectorAmplitudeUtils.convertAngle(120f, -120f, flt1);
			}
			            	
        	float AngleRadian = (float)Math.toRadians(Angle);

        	float scaledAmplitude = scaleVectorPoint(Amplitude);
        	float scaledAmplitudeMax = scaleVectorPoint(AMPLITUDE_MAX);
        	// Radius in pixels is magnitude times radius over AMPLITUDE_MAX, regardless of
        	// auto-scale; a magnitude of 4000 on a 370 px radius lands 185 px from the center.
        	double pixel_y = scaledAmplitude * ((mDiameter / 2) / scaledAmplitudeMax);
        	double dx = pixel_y * Math.cos(AngleRadian); 
        	double dy = pixel_y * Math.sin(AngleRadian);
       	
        	float pointY = mCenterY - (float)dy;
            float pointX = mCenterX + (float)dx;
        	        	
            // The newest sample gets a larger red dot and is the only point that can draw the
            // direction line and the angle label.
            if(p == mLastPoint)
            {
            	canvas.drawCircle(pointX, pointY, 12, mValuePaint);
            	if(mUseExtraLineLogic == false)
            	{
            		// Vectors of magnitude 20 or less draw no direction line and no angle label.
            		if(Amplitude > 20f)
	            	{
			        	canvas.drawLine(mCenterX, mCenterY, mCenterX  + (float)((mDiameter / 2) * Math.cos(AngleRadian)), mCenterY - (float)((mDiameter / 2) * Math.sin(AngleRadian)), mCurrentAngleValueLinePaint);
			        	if(mDisplayAngleValue)
			        	{
							String AngleText = angleFormatter.format(Angle);
							float textlength = mAmplitudeValueTextPaint.measureText(AngleText);
			        		float left = mWidth - getPaddingRight() - textlength  - 30;
			        		float top = mHeight  - 30 - (i*AMPLITUDE_TEXT_HEIGHT);
			        		canvas.drawText(AngleText, left, top, mAmplitudeValueTextPaint);
			        		canvas.drawRect(left-20, top - 60, mWidth, top + 10, mCurrentAngleValueFillPaint);
			        		canvas.drawRect(left - 20, top -60, mWidth, top + 10, mAmplitudeValueBorderPaint);
			        	}
	            	}
            	}
            	else
	            {
            		// Use extra line logic, just draws an oriented line in 360 degrees
            		// No amplitude computation is used here
            		if(mExtraLineDisplayed)
            		{
	            		// This line is tied to the newest sample, so with an empty mPoints nothing
	            		// is drawn even when mExtraLineDisplayed is set.
	            		float angle2Draw = mExtraLineAngle;
	            		
	            		if(mUsedExtraAngle == true)
	            		{
	            		    float flt1 = VectorAmplitudeUtils.doRotation(angle2Draw, mRotationToDo);
	            		    angle2Draw = VectorAmplitudeUtils.convertAngle(mExtraAngleStart, mExtraAngleStop, flt1);
	            		}
	            		
	            		double radianAngle2Draw = (float) Math.toRadians(angle2Draw);
	            		float dx2Draw = (float) ((mDiameter/2) * Math.cos(radianAngle2Draw));
	            		float dy2Draw = (float) ((mDiameter/2) * Math.sin(radianAngle2Draw));
	            		canvas.drawLine(mCenterX, mCenterY, mCenterX+dx2Draw, mCenterY-dy2Draw, mCurrentAngleValueLinePaint);
	            		if(mDisplayAngleValue)
			        	{
							String AngleText = angleFormatter.format(angle2Draw);
							float textlength = mAmplitudeValueTextPaint.measureText(AngleText);
			        		float left = mWidth - getPaddingRight() - textlength  - 30;
			        		float top = mHeight  - 30 - (i*AMPLITUDE_TEXT_HEIGHT);
			        		canvas.drawText(AngleText, left, top, mAmplitudeValueTextPaint);
			        		canvas.drawRect(left-20, top - 60, mWidth, top + 10, mCurrentAngleValueFillPaint);
			        		canvas.drawRect(left - 20, top -60, mWidth, top + 10, mAmplitudeValueBorderPaint);
			        	}
            		}
	            }
            }
            else
            {
            	canvas.drawCircle(pointX, pointY, 5, mPointsPaint);
            }
            

        	// The first sample has no predecessor, so the chart values left in pixel_X and pixel_Y
        	// are never used as a line start.
        	if(firstloop)
        	{
        		firstloop = false;
        	}
        	else
        	{
        		canvas.drawLine(pixel_X, pixel_Y, pointX, pointY, mPointsPaint);
        	}
        	      
        	pixel_X = pointX;
        	pixel_Y = pointY;
        }
        if(mDisplayMovableArea == true && mMovableArea.isMovable() == true) {
        	mMovableArea.paint(canvas);
        }
        if(mDisplayMovableAreaGrey == true && mMovableAreaGrey.isMovable() == true) {
        	mMovableAreaGrey.paint(canvas);
        }
	}


	/**
	 * Identity mapping applied to both the sample magnitude and AMPLITUDE_MAX, so the radius
	 * formula stays linear.
	 */
	private float scaleVectorPoint(float radiuspoint)
	{
		return radiuspoint;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			// Touch is handled only while the green area is displayed. The grey area gets the
			// event when the green one does not take it, and on ACTION_UP or ACTION_CANCEL so both
			// can finish a drag.
			if(mDisplayMovableArea == true && (mMovableArea.onTouchEvent(event) || mMovableAreaGrey.onTouchEvent(event))) {
	        	// The main area's onTouchEvent runs again here. Code that changes that method
	        	// should expect more than one call per event.
	        	if( !mMovableArea.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_UP
	        			|| event.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
	        		mMovableAreaGrey.onTouchEvent(event);
	        	}
	        	// Listeners hear only about moves; the down and up events change the areas without
	        	// a callback.
	        	if (event.getActionMasked() == MotionEvent.ACTION_MOVE) 
	        	{
	    			float start = mMovableArea.getStartAngle();
	    			float stop = mMovableArea.getStopAngle();
	    			float start_gray = mMovableAreaGrey.getStartAngle();
	    			float stop_gray = mMovableAreaGrey.getStopAngle();
	    			// Inverse of setAreaAngles: map back from the extra range, then rotate by the
	    			// negated offset.
	    			if(mUsedExtraAngle == true)
	    			{
	    				float flt2 = VectorAmplitudeUtils.convertAngleBack(mExtraAngleStart, mExtraAngleStop, start);
	    			    start = VectorAmplitudeUtils.doRotation(flt2,-mRotationToDo);
	    			    flt2 = VectorAmplitudeUtils.convertAngleBack(mExtraAngleStart, mExtraAngleStop, stop);
	    			    stop = VectorAmplitudeUtils.doRotation(flt2,-mRotationToDo);
	    			    
	    			    flt2 = VectorAmplitudeUtils.convertAngleBack(mExtraAngleStart, mExtraAngleStop, start_gray);
	    			    start_gray = VectorAmplitudeUtils.doRotation(flt2,-mRotationToDo);
	    			    flt2 = VectorAmplitudeUtils.convertAngleBack(mExtraAngleStart, mExtraAngleStop, stop_gray);
	    			    stop_gray = VectorAmplitudeUtils.doRotation(flt2,-mRotationToDo);
	    			}
	    			for(ModifySelectionListener list : mMovableListeners)
	    			{
	    				list.onModifySelection(start, stop, start_gray, stop_gray);
	    			}
	        	}
		        // Returning true keeps the rest of the gesture coming to this view; otherwise the
		        // default View handling applies.
		        return true;
	    	}	
		   	return super.onTouchEvent(event);
		}
	
}
