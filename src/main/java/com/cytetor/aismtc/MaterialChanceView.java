package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a global amplitude bar over a tick scale, then one column per material in ascending angle
 * order. A column grows when the current angle is within 22.5 degrees of the material's angle.
 * Taps on the buttons or columns are reported to every registered listener.
 */
public class MaterialChanceView extends View {

    private float mWidth = 0.0f;
    private float mHeight = 0.0f;
    private float mElementSize = 0.0f;
    /**
     * NaN means "no reading". The bars are then drawn at their empty height, normalSize.
     */
    private float mAngleValue = Float.NaN;
    private float mAmplitudeValue = Float.NaN;
    private final float MAX_AMPLITUDE = 8000.0f;
    /**
     * Height of an empty bar: the element size plus one MARGIN on each side. computeElementSize
     * recomputes it.
     */
    private float normalSize = 50.0f;
    private DecimalFormat amplitudeFormatter = new DecimalFormat("#");

    /**
     * -1 means nothing is marked. The value is compared against element ids, not list positions.
     */
    private int mMarkedElement = -1;
    /**
     * These button centres are written by onDraw and read by onTouchEvent, so hit tests follow the
     * most recently drawn layout.
     */
    private float mRemoveItemCenterX = Float.NaN;
    private float mRemoveItemCenterY = Float.NaN;
    private float mSelectItemCenterX = Float.NaN;
    private float mSelectItemCenterY = Float.NaN;

    // Vars for the events listener
    public interface MaterialEventListener {
        void onDeleteMaterial(int materialId);
        void onSelectMaterial(int materialId);
        void onMaterialPress(int materialId);
    }
    private List<MaterialEventListener> mListeners;

    // Settings of the view
    private final int MARGIN = 10;
    private final static float GLOBAL_WIDTH = 140.0f;
    private final static float MAIN_TICK_WIDTH = 50.0f;
    private final static float SMALL_TICK_WIDTH = 50.0f;
    private final static float SECONDARY_MENU_HEIGHT = 150.0f;
    private final static float SECONDARY_MENU_WIDTH = 150.0f;
    private final static float SECONDARY_MENU_SPACE = 100.0f;
    private final static float INTERNAL_CIRCLE_WIDTH = 100.0f;
    private final static float SECOND_INTERNAL_CIRCLE_WIDTH = 15.0f;
    private final static float INTERNAL_CROSS_WIDTH = 25.0f;

    // Data structure to store material elements
    private List<MaterialChanceViewElement> mMaterials;

    // Paints for draw
    private Paint mMaterialTextPaint;               // Paint for text
    private Paint mMaterialGlobalTextPaint;         // Paint for text of the "global bar"
    private Paint mMaterialGlobalBackgroundPaint;   // Paint for background of the "global bar"
    private Paint mMaterialGlobalBorderPaint;       // Paint for border of the "global bar"
    private Paint mMainTickLinePaint;               // Paint for main ticks
    private Paint mSmallTickLinePaint;              // Paint for small ticks
    private Paint mMaterialMarkedPaint;             // Paint to show material is selected
    private Paint mRemoveMaterialPaint;             // Paint for remove button
    private Paint mSelectMaterialPaint;             // Paint for select button
    private Paint mWhitePaint;                      // Paint to draw white things

    public MaterialChanceView(Context context) {
        super(context);
        init();
    }

    public MaterialChanceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public MaterialChanceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public void addMaterialEventListener(MaterialEventListener listener) {
        mListeners.add(listener);
    }

    // This function return "nice" sqrt based
    private float scale(float i) {
        if(i > 0)
            return (float) Math.sqrt(i);
        return (float) -Math.sqrt(-i);
    }

    // Initialise the view
    private void init() {
        // Init listeners
        mListeners = new ArrayList<>();

        // Init paints
        // Init text
        mMaterials = new ArrayList<>();
        mMaterialTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaterialTextPaint.setColor(Color.GRAY);
        mMaterialTextPaint.setTextSize(40);

        // Init global text
        mMaterialGlobalTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaterialGlobalTextPaint.setColor(Color.BLACK);
        mMaterialGlobalTextPaint.setTextSize(60);

        // Init color for the square behind the global text
        mMaterialGlobalBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaterialGlobalBackgroundPaint.setColor(Color.BLUE);
        mMaterialGlobalBackgroundPaint.setAlpha(50);

        // Init color for the border for the global bar
        mMaterialGlobalBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaterialGlobalBorderPaint.setColor(Color.BLACK);
        mMaterialGlobalBorderPaint.setStyle(Paint.Style.STROKE);

        new Paint(Paint.ANTI_ALIAS_FLAG).setColor(Color.WHITE);

        // Init color for main ticks
        mMainTickLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMainTickLinePaint.setColor(Color.BLACK);
        mMainTickLinePaint.setStyle(Paint.Style.STROKE);
        mMainTickLinePaint.setStrokeWidth(4.0f);

        // Init color for small ticks
        mSmallTickLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallTickLinePaint.setColor(Color.GRAY);
        mSmallTickLinePaint.setStyle(Paint.Style.STROKE);
        mSmallTickLinePaint.setStrokeWidth(2.0f);

        // Init color to show selected material
        mMaterialMarkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaterialMarkedPaint.setColor(Color.BLACK);
        mMaterialMarkedPaint.setStyle(Paint.Style.STROKE);
        mMaterialMarkedPaint.setStrokeWidth(4.0f);

        // Init color for remove
        mRemoveMaterialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRemoveMaterialPaint.setColor(Color.argb(255, 250, 20, 40));

        // Init color for select
        mSelectMaterialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectMaterialPaint.setColor(Color.argb(255, 40, 250, 80));

        // Init color for white things
        mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setStyle(Paint.Style.STROKE);
        mWhitePaint.setStrokeWidth(10.0f);
    }

    // Erase elements
    public void clearElements() {
        mMaterials.clear();
        invalidate();
    }

    // Add an element
    public void addElement(int id, String name, int color, float angle, byte[] pict) {
        // Add element to the list ordered by angle
        MaterialChanceViewElement materialElement = new MaterialChanceViewElement(id, name, color, angle, pict);

        // Get the size of the element and use it
        materialElement.setSize((int) mElementSize);

        // Find the position to store the element in ascending order
        int position = -1;
        // Finds the first element with a strictly greater angle. Equal angles therefore keep their
        // insertion order.
        for(int i = 0; i < mMaterials.size(); i++) {
            if(materialElement.getAngle() <  mMaterials.get(i).getAngle()) {
                position = i;
                break;
            }
        }
        if(position == -1)
            mMaterials.add(materialElement);
        else
            mMaterials.add(position, materialElement);

        // Force to recompute the size
        computeElementSize();
    }

    // Set the color of the global background
    public void setGlobalMaterialColor(int color) {
        mMaterialGlobalBackgroundPaint.setColor(color);
    }

    // Compute the size for all displayed elements
    private void computeElementSize() {
        // Width is split among the columns after the global bar and the gaps, capped at a sixth of
        // the shorter side. Example: 1080x600 with 4 materials gives (1080 - 140 - 60) / 4 = 220,
        // capped to 100. Before onSizeChanged both dimensions are 0, so the size is not positive
        // and setSize ignores it.
        float maxHeight = Math.min(mHeight, mWidth) / 6.0f;

        // TODO : Gérer les tailles trop petites et trop grandes
        // Compute space used
        if(mMaterials.size() == 0)
            mElementSize = maxHeight;
        else
            mElementSize = (mWidth - GLOBAL_WIDTH - ((mMaterials.size() + 2) * MARGIN)) / mMaterials.size();

        // Check that the element doesn't take too much place...
        mElementSize = Math.min(maxHeight, mElementSize);

        // Set the computed size for all elements
        for(MaterialChanceViewElement mat : mMaterials)
            mat.setSize((int) mElementSize);

        // Set the size of an empty element
        normalSize = mElementSize + MARGIN + MARGIN;
    }

    /**
     * Element sizes depend on the padded width and height, so they are recomputed whenever the
     * view is resized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Compute size of the different items
        final float taille_padding_horizontal = getPaddingLeft() + getPaddingRight();
        final float taille_padding_vertical = getPaddingTop() + getPaddingBottom();

        // Store width and height
        mWidth = w - taille_padding_horizontal;
        mHeight = h - taille_padding_vertical;

        // Computer new item sized
        computeElementSize();

        invalidate();
    }

    // Method used to define x and y values
    public void setAmplitudeAndAngleValue(float amplitude, float theta) {
        // Set the angle
        mAngleValue = theta;

        // Verify that value is in the authorized interval and treat specifics values
        if(Float.isNaN(amplitude))
            mAmplitudeValue = amplitude;
        else {
            // Clamped to [0, 8000]. NaN is kept as is so onDraw can tell that no reading is
            // present.
            mAmplitudeValue = Math.min(MAX_AMPLITUDE, amplitude);
            mAmplitudeValue = Math.max(0, mAmplitudeValue);
        }

        // Force repaint
        invalidate();
    }

    // Select a specific element by its id
    public void markElement(int elementId) {
        mMarkedElement = elementId;
        invalidate();
    }

    // This method is called to draw the extract to represent the material chance
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x = getPaddingLeft() + MARGIN;

        // ########## SHOW THE GLOBAL BAR ##########
        // Determine if we use value or an empty value
        // This "value" is used because we're using a "nice" sqrt...
        float value = mAmplitudeValue;
        // Without this, the formatter would print its NaN symbol instead of "0".
        if(Float.isNaN(value))
            value = 0;

        // Display the amplitude value in textual form
        String materialGlobalValue = amplitudeFormatter.format(value);
        canvas.drawText(materialGlobalValue, x + (GLOBAL_WIDTH / 2.0f) - (mMaterialGlobalTextPaint.measureText(materialGlobalValue) / 2.0f), mHeight - getPaddingBottom() - MARGIN - (mElementSize / 2.0f), mMaterialGlobalTextPaint);

        // Update the result size
        float globalElementSize = normalSize;
        if(!Float.isNaN(mAmplitudeValue)) {
            // The bar grows from normalSize up to the full height at 8000. Example: mHeight 600,
            // no padding, normalSize 120 gives a span of 460. At an amplitude of 2000,
            // scale(2000)/scale(8000) = 0.5, so the bar is 230 + 120 = 350.
            globalElementSize = ((mHeight - getPaddingBottom() - (MARGIN + MARGIN) - normalSize) / scale(MAX_AMPLITUDE)) * scale(mAmplitudeValue) + normalSize;
        }

        // Display the global bar
        canvas.drawRect(x, mHeight - getPaddingBottom() - MARGIN - globalElementSize, x + GLOBAL_WIDTH, mHeight - getPaddingBottom() - MARGIN, mMaterialGlobalBackgroundPaint);
        canvas.drawRect(x, mHeight - getPaddingBottom() - MARGIN - globalElementSize, x + GLOBAL_WIDTH, mHeight - getPaddingBottom() - MARGIN, mMaterialGlobalBorderPaint);

        // Display ticks
        float taille_tick = (mHeight - normalSize - MARGIN - MARGIN) / 10;
        float espacement_small_tick = taille_tick / 3.0f;
        // The first big tick sits one step above the empty-bar top. Example: (600 - 120 - 20) / 10
        // = 46 per step, with two small ticks at thirds below each big tick.
        float tick_vertical_position = mHeight - getPaddingBottom() - MARGIN - normalSize - taille_tick;

        // Display 10 big ticks
        for(int i = 0; i < 10; i++) {
            // Display the big tick
            canvas.drawLine(getPaddingLeft(), tick_vertical_position, getPaddingLeft() + MAIN_TICK_WIDTH, tick_vertical_position, mMainTickLinePaint);

            // Then display 2 small ticks
            float small_tick_position = tick_vertical_position + espacement_small_tick;
            for(int j = 0; j < 2; j++) {
                canvas.drawLine(getPaddingLeft(), small_tick_position, getPaddingLeft() + SMALL_TICK_WIDTH, small_tick_position, mSmallTickLinePaint);
                small_tick_position += espacement_small_tick;
            }

            // Move up to the next big tick
            tick_vertical_position -= taille_tick;
        }

        // ########## SHOW INDIVIDUAL VALUES ##########
        x += GLOBAL_WIDTH + MARGIN;
        // x must advance exactly as in onTouchEvent's column scan, or taps will land on the wrong
        // material.
        for(int i = 0; i < mMaterials.size(); i++) {
            // Compute others informations
            final float y = mHeight - getPaddingBottom() - MARGIN - MARGIN - mElementSize;

            // Display remove and select if needed
            if(mMaterials.get(i).getId() == mMarkedElement) {
                // Display dimension
                canvas.drawLine(x, 0.0f, x, mHeight - getPaddingBottom() - MARGIN, mMaterialMarkedPaint);
                canvas.drawLine(x + mElementSize, 0.0f, x + mElementSize, mHeight - getPaddingBottom() - MARGIN, mMaterialMarkedPaint);
                canvas.drawLine(x, 0.0f, x + (mElementSize / 2.0f), mElementSize / 2.0f, mMaterialMarkedPaint);
                canvas.drawLine(x + (mElementSize / 2.0f), mElementSize / 2.0f, x + mElementSize, 0.0f, mMaterialMarkedPaint);

                // Compute position of remove and add
                // If the item is on the left
                if(x < (mWidth / 2.0f)) {
                    // Buttons are placed on the side of the marked column with more room. Both
                    // share one x and are stacked vertically.
                    mSelectItemCenterX = x + mElementSize + MARGIN + (SECONDARY_MENU_WIDTH / 2.0f);
                    mRemoveItemCenterX = x + mElementSize + MARGIN + (SECONDARY_MENU_WIDTH / 2.0f);
                }
                // If the item is on the right
                else {
                    mRemoveItemCenterX = x - MARGIN - (SECONDARY_MENU_WIDTH / 2.0f);
                    mSelectItemCenterX = x - MARGIN - (SECONDARY_MENU_WIDTH / 2.0f);
                }
                // The remove circle's centre is at y = 85, and the select circle's centre is 250
                // lower, at y = 335. Both have a drawn radius of 75.
                mRemoveItemCenterY = SECONDARY_MENU_HEIGHT / 2.0f + MARGIN;
                canvas.drawCircle(mRemoveItemCenterX, mRemoveItemCenterY, SECONDARY_MENU_WIDTH / 2.0f, mRemoveMaterialPaint);
                canvas.drawLine(mRemoveItemCenterX - INTERNAL_CROSS_WIDTH, mRemoveItemCenterY - INTERNAL_CROSS_WIDTH, mRemoveItemCenterX + INTERNAL_CROSS_WIDTH, mRemoveItemCenterY + INTERNAL_CROSS_WIDTH, mWhitePaint);
                canvas.drawLine(mRemoveItemCenterX + INTERNAL_CROSS_WIDTH, mRemoveItemCenterY - INTERNAL_CROSS_WIDTH, mRemoveItemCenterX - INTERNAL_CROSS_WIDTH, mRemoveItemCenterY + INTERNAL_CROSS_WIDTH, mWhitePaint);

                mSelectItemCenterY = SECONDARY_MENU_HEIGHT / 2.0f + MARGIN + SECONDARY_MENU_SPACE + SECONDARY_MENU_HEIGHT;
                canvas.drawCircle(mSelectItemCenterX, mSelectItemCenterY, SECONDARY_MENU_WIDTH / 2.0f, mSelectMaterialPaint);
                canvas.drawCircle(mSelectItemCenterX, mSelectItemCenterY, INTERNAL_CIRCLE_WIDTH / 2.0f, mWhitePaint);
                canvas.drawCircle(mSelectItemCenterX, mSelectItemCenterY, SECOND_INTERNAL_CIRCLE_WIDTH / 2.0f, mWhitePaint);
            }

            // Display the picture
            if(mMaterials.get(i).getBitmap() != null)
                canvas.drawBitmap(mMaterials.get(i).getBitmap(), x, y, null);

            // Determine element size
            if(Float.isNaN(mAngleValue))
                canvas.drawRect(x, mHeight - getPaddingBottom() - MARGIN - normalSize, x + mElementSize, mHeight - getPaddingBottom() - MARGIN, mMaterials.get(i).getPaint());
            else {
                // Compute angle between the 2 to organise the result
                float angleDiff = Math.abs(mMaterials.get(i).getAngle() - mAngleValue);
                // The difference is wrapped into [0, 180], so 350 and 10 degrees are 20 apart, not
                // 340.
                if(angleDiff > 180.0f)
                    angleDiff = 360.0f - angleDiff;

                // Update the size of the element
                float sizeAdd = Math.max(0, (22.5f - angleDiff)) * ((mHeight - getPaddingBottom() - (MARGIN + MARGIN) - normalSize) / scale(MAX_AMPLITUDE)) * scale(mAmplitudeValue);
                // Growth falls off linearly with the angle difference. A difference of 0 gives the
                // global bar's added height, 11.25 gives half of it, and 22.5 or more gives
                // nothing.
                sizeAdd /= 22.5f;
                // A NaN amplitude makes scale return NaN, so the bar stays at its empty height.
                if(Float.isNaN(sizeAdd))
                    sizeAdd = 0.0f;
                canvas.drawRect(x, mHeight - getPaddingBottom() - MARGIN - (normalSize + sizeAdd), x + mElementSize, mHeight - getPaddingBottom() - MARGIN, mMaterials.get(i).getPaint());
            }

            // Display the text name vertically
            canvas.save();
            // The text is rotated -90 degrees about this anchor, so the name reads upward.
            // save/restore keeps the rotation from affecting the next column.
            float xAxisPos = x + (mElementSize / 2.0f) + mMaterialTextPaint.getTextSize();
            float yAxisPos = mHeight - MARGIN - MARGIN - MARGIN - mElementSize;
            canvas.rotate(-90.0f, xAxisPos, yAxisPos);
            canvas.drawText(mMaterials.get(i).getName(), xAxisPos, yAxisPos, mMaterialTextPaint);
            canvas.restore();

            // Compute position for the next element
            x += MARGIN + mElementSize;
        }

    }

    // Managing of the touch event
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
            return true;
        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            // If user wants to remove or select a material
            // Determine if user was clicking on "remove" or "select" item
            float x_pos = getPaddingLeft() + MARGIN + GLOBAL_WIDTH + MARGIN;
            float touch_x = event.getX();
            float touch_y = event.getY();
            // Stays -1 if the tap falls in a gap, on the global bar or past the last column.
            // Listeners then receive -1.
            int elementId = -1;

            // The buttons are only tested while an element is marked. A button hit returns early,
            // so onMaterialPress is not sent.
            if(mMarkedElement != -1) {
                double value_with_remove_button = Math.sqrt(((touch_x - mRemoveItemCenterX) * (touch_x - mRemoveItemCenterX)) + ((touch_y - mRemoveItemCenterY) * (touch_y - mRemoveItemCenterY)));
                double value_with_add_button = Math.sqrt(((touch_x - mSelectItemCenterX) * (touch_x - mSelectItemCenterX)) + ((touch_y - mSelectItemCenterY) * (touch_y - mSelectItemCenterY)));
                // Accepts taps within the drawn radius, 75, of a centre. The centres are 250
                // apart, so the two zones never overlap.
                if(value_with_remove_button < SECONDARY_MENU_WIDTH / 2.0f) {
                    for(MaterialEventListener listener : mListeners)
                        listener.onDeleteMaterial(mMarkedElement);
                    return super.onTouchEvent(event);
                }
                else if(value_with_add_button < SECONDARY_MENU_WIDTH / 2.0f) {
                    for(MaterialEventListener listener : mListeners)
                        listener.onSelectMaterial(mMarkedElement);
                    return super.onTouchEvent(event);
                }
            }

            // Determine the selected item
            // TODO : Optimise this iteration
            for(int i = 0; i < mMaterials.size(); i++) {
                // Only x is tested, so a tap anywhere in a column's vertical strip selects it.
                if(touch_x >= x_pos && touch_x <= x_pos + mElementSize) {
                    elementId = mMaterials.get(i).getId();
                    break;
                }
                x_pos += mElementSize + MARGIN;
            }

            // Call the listener interface
            for(MaterialEventListener listener : mListeners)
                listener.onMaterialPress(elementId);
        }
        return super.onTouchEvent(event);
    }

}
