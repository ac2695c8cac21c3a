/*
 * Edits the device's detection tolerance while showing live amplitude next to it. Bar 0 holds the
 * tolerance and can be changed by dragging or by the plus and minus buttons; bar 1 shows amplitude
 * and has its selector hidden. Each change that differs from mLastTolerance is sent through
 * setTolerances together with the ground tolerance read in onStart, which this screen never
 * changes.
 */
package com.cytetor.aismtc;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * ConfigurationToleranceActivity class: Defines tolerance for material detection
 */
public class ConfigurationToleranceActivity extends AppCompatActivity
implements AISDeviceHandler.AISDeviceHandlerListener, VerticalSeekBarView.VerticalSeekBarChangeListener,
        View.OnClickListener {

    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private VerticalSeekBarView mSeekBars;
    /**
     * Last tolerance sent or read from the handler; comparing against it keeps repeated values
     * from being re-sent.
     */
    private short mLastTolerance = 0;
    /**
     * Read once in onStart and passed back unchanged with every update.
     */
    private short mLastToleranceGround = 0;
    private DataProcessor dataProcessor;
    private FrameLayout mPlusButton;
    private FrameLayout mMinusButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_tolerance);

        mSeekBars = findViewById(R.id.verticalSeekBarView);
        mPlusButton = findViewById(R.id.plusButtonLayout);
        mMinusButton = findViewById(R.id.minusButtonLayout);
        mMinusButton.setY(200);
        mMinusButton.setOnClickListener(this);
        mPlusButton.setOnClickListener(this);
        mSeekBars.addBar(0, 200, getApplicationContext().getString(R.string.configuration_tolerance), Color.parseColor("#A8E082"));
        // Bar index 1 is the live amplitude; index 0 above is the editable tolerance.
        mSeekBars.addBar(0, 200, getApplicationContext().getString(R.string.configuration_actual_amplitude), Color.BLUE);
    }

    @Override
    protected void onStart() {
        if (aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED)
            onError("Disconnected");
        super.onStart();
        aishandler.attach(this);
        // Taken from the handler on each start; the sample callbacks read amplitude from it rather
        // than from their x and y arguments.
        dataProcessor = aishandler.dataProcessor;
        mLastTolerance = aishandler.getTolerance();
        mLastToleranceGround = aishandler.getToleranceGround();
        // The bar starts at the tolerance stored in the handler, so the first edit is compared
        // against that value.
        mSeekBars.setValue(0, mLastTolerance);
        mSeekBars.setDisplaySelector(1, false);
        mSeekBars.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.detach(this);
    }

    @Override
    public void onError(String message) {
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onActionDone(int action) {
    }

    @Override
    public void onMaterialChanged() {
    }

    @Override
    public void onNewValue(short x, short y) {
        mSeekBars.setValue(1, dataProcessor.getAmplitude());
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
        mSeekBars.setValue(1, dataProcessor.getAmplitude());
    }

    @Override
    public void onNewBatteryValue(short batteryValue) {
    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {
    }

    @Override
    public void onValueModified(int position, float value) {
        // The float is truncated toward zero, e.g. 57.8 becomes 57, so small drags inside one unit
        // send nothing.
        short newTolerance = (short) value;
        // Only bar 0 is editable; changes on the amplitude bar are ignored.
        if(position == 0)
            if(newTolerance != mLastTolerance) {
                this.mLastTolerance = newTolerance;
                aishandler.setTolerances(mLastToleranceGround, mLastTolerance);
            }
    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue)
    {

    }
    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle)
    {
        // Device-reported amplitude, unlike onNewValue which uses DataProcessor's computed value.
        mSeekBars.setValue(1, amplitude);

    }
    @Override
    public void onClick(View v) {
        // Steps the tolerance by 1; the value sent is the one the bar keeps, clamped to its range.
        // If setValue reports back through onValueModified, that path updates mLastTolerance first
        // and the comparison below skips a second send.
        if(v==mMinusButton) {
            short originalTolerance = (short) mSeekBars.getValue(0);
            // E.g. a bar at 57 asks for 56; reading it back at 450 gives the value the bar
            // actually kept.
            short newTolerance = (short)(originalTolerance - 1);

            mSeekBars.setValue(0, newTolerance);
            newTolerance = (short) mSeekBars.getValue(0);
            if (newTolerance != mLastTolerance) {
                this.mLastTolerance = newTolerance;
                aishandler.setTolerances(mLastToleranceGround, mLastTolerance);
            }
        }
        else if( v==mPlusButton){
            short originalTolerance = (short) mSeekBars.getValue(0);
            short newTolerance = (short)(originalTolerance + 1);
            mSeekBars.setValue(0, newTolerance);
            newTolerance = (short) mSeekBars.getValue(0);
            if (newTolerance != mLastTolerance) {
                this.mLastTolerance = newTolerance;
                aishandler.setTolerances(mLastToleranceGround, mLastTolerance);
            }
        }

    }

}
