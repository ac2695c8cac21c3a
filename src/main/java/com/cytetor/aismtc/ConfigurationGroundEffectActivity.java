package com.cytetor.aismtc;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;

/**
 * Edits the ground tolerance only. The other tolerance is read once in onStart and sent again
 * unchanged with every update.
 */
public class ConfigurationGroundEffectActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener, VerticalSeekBarView.VerticalSeekBarChangeListener, SeekBar.OnSeekBarChangeListener {
    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private GroundQualityView mQualityView;
    private SeekBar mGroundSeekBar;
    private short mLastToleranceGround = 0;
    private short mLastTolerance = 0;

    /**
     * initialize
     * @param savedInstanceState: the bundle holding state info for the activity.
     * @effects create the activity and init it with mQualityView & mGroundSeekBar
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_ground_effect);

        mQualityView = findViewById(R.id.groundQualityView);
        mGroundSeekBar = findViewById(R.id.seekBar);
    }


    /**
     * Reads the current tolerances from the device, sets the range of the view and the
     * seek bar according to the firmware version, then shows the ground tolerance.
     */
    @Override
    protected void onStart() {
        if(aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED) {
            onError("Disconnected");
        }
        super.onStart();
        mLastTolerance = aishandler.getTolerance();
        mLastToleranceGround = aishandler.getToleranceGround();

        // The max must be set before setProgress below, because SeekBar clamps progress to its
        // current max (100 by default) and would cut a stored value such as 150. The view and the
        // bar share the same range, so values map one to one.
        if(aishandler.getFirmwareVersion() >= 289) {
            mQualityView.setMax(6000);
            mGroundSeekBar.setMax(6000);
        }
        else {
            mQualityView.setMax(200);
            mGroundSeekBar.setMax(200);
        }

        // The view is updated directly because the seek bar listener is attached only after
        // setProgress, so that call does not reach onProgressChanged.
        updateValue(mLastToleranceGround);
        mGroundSeekBar.setProgress(mLastToleranceGround);

        // Listener
        mGroundSeekBar.setOnSeekBarChangeListener(this);
        aishandler.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.detach(this);
    }

    /**
     *
     * Sends the new ground tolerance with {@link AISDeviceHandler#setTolerances} when item 0 changes.
     * @param item the id of the modified item
     * @param value the value of the item
     *
     */
    @Override
    public void onValueModified(int item, float value) {
        short _value;

        // The float is truncated toward zero. The device is updated only when the truncated value
        // differs from the last one sent.
        _value = (short)value;
        if((item == 0) && (_value != mLastToleranceGround)) {
            mLastToleranceGround = _value;
            aishandler.setTolerances(mLastToleranceGround,mLastTolerance);
        }
    }

    /**
     * Updates the displayed value while the seek bar moves.
     * @param seekBar the ground seek bar
     * @param progress the current progress
     * @param fromUser true if the change comes from the user
     * @see   #updateValue
     *
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Display only; nothing is sent to the device until the user releases the bar.
        updateValue(progress);
    }

    // Newer firmware shows the tolerance as an angle as well as a raw value
    private void updateValue(int angleRef){
        if(aishandler.getFirmwareVersion() >= 289) {
            // Twice the angle whose tangent is angleRef/8000: 8000 gives 90 degrees, 6000 about
            // 73.7 degrees, 0 gives 0.
            double angle = Math.toDegrees(Math.atan2(angleRef, 8000)) * 2;
            mQualityView.setAngleValue((float)angle, angleRef);
        } else {
            mQualityView.setValue(angleRef);
        }
    }

    /**
     * Sends the ground tolerance to the device when the user releases the seek bar and the value changed.
     * @param seekBar  the ground seek bar
     * @see   #updateValue
     *
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        short _value;

        // Progress never exceeds the max of 6000, so it fits in a short.
        _value = (short)mGroundSeekBar.getProgress();
        updateValue(_value);
        // A release that leaves the value unchanged sends nothing to the device.
        if(_value != mLastToleranceGround) {
            mLastToleranceGround = _value;
            aishandler.setTolerances(mLastToleranceGround, mLastTolerance);
        }
    }
    /**
     * Sets the result and closes the activity.
     * @param message the error message
     *
     */
    @Override
    public void onError(String message) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onNewValue(short x, short y) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onActionDone(int action) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onMaterialChanged() {

    }

    @Override
    public void onNewBatteryValue(short batteryValue) {

    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue) {

    }

    @Override
    public void onNewHideStatus(boolean hidden,PointF hiddenPoint){
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle) {
    }

    /**
     * do nothing
     * @param seekBar  the ground seek bar
     *
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
}
