/*
 * Shows the device's temperature compensation on one bar and lets a checkbox switch the
 * compensation algorithm on the device handler. onStart attaches to the handler and asks it for
 * temperature compensation data; onStop withdraws that request and detaches, so the data flows
 * only while the screen is visible.
 */
package com.cytetor.aismtc;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * ConfigurationTemperatureCompensationActivity class: Displays and toggles the temperature compensation
 */
public class ConfigurationTemperatureCompensationActivity extends AppCompatActivity
implements AISDeviceHandler.AISDeviceHandlerListener, CompoundButton.OnCheckedChangeListener {

    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private VerticalSeekBarView mSeekBars;
    private CheckBox mDisableCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_temperature_compensation);

        mSeekBars = findViewById(R.id.verticalSeekBarView);
        mDisableCheckBox = findViewById(R.id.disableTemperatureCompensationcheckBox);
        // The listener is set before setChecked below, so if the handler reports the algorithm on,
        // onCheckedChanged fires and writes the same state back.
        mDisableCheckBox.setOnCheckedChangeListener(this);
        mSeekBars.addBar(0, 120, "", Color.parseColor("#A8E082"));
        mSeekBars.setDisplaySelector(0, false);
        // The checked state mirrors getTemperatureAlgoState, and toggling passes isChecked
        // unchanged to setTemperatureAlgoState.
        mDisableCheckBox.setChecked(aishandler.getTemperatureAlgoState());
    }

    @Override
    protected void onStart() {
        // Finishes on disconnection, but the handler is still attached and the request below still
        // made; onStop undoes both.
        if (aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED)
            onError("Disconnected");
        super.onStart();
        aishandler.attach(this);
        aishandler.setRequireTemperatureCompensation(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.setRequireTemperatureCompensation(false);
        aishandler.detach(this);
    }

    @Override
    public void onError(String message) {
        // Exits with RESULT_OK even on error.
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

    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {

    }

    @Override
    public void onNewBatteryValue(short batteryValue) {
    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {
            }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue)
    {
        // This bar also receives the drift amplitude from onNewSystemState, so both sources
        // overwrite the same value.
        mSeekBars.setValue(0, temperatureValue);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == mDisableCheckBox) {
            aishandler.setTemperatureAlgoState(isChecked);
        }
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle)
    {
        // Widened to double before squaring so large drift components do not overflow int; e.g.
        // driftx = 30, drifty = 40 gives 50.
        short driftAmplitude = (short) Math.sqrt((double)driftx*driftx + (double)drifty*drifty);
        mSeekBars.setValue(0, driftAmplitude);
    }
}
