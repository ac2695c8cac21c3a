/*
 * Screen of expert check boxes that mirror flags held by the shared AISDeviceHandler, plus a
 * button that opens ExpertDisplayActivity. onCreate reads each flag from the handler into its box.
 * Each later toggle writes the flag back to the handler, and three of the four boxes also save it
 * to the private preference file. The activity is attached to the handler as a listener from
 * onStart to onStop, and onError is the only callback it acts on, closing the screen.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ConfigurationExpertModeActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    /**
     * Every flag read and written on this screen lives in this singleton, which the other
     * configuration screens also use.
     */
    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private CheckBox mRequireHiddenQuantityCheckBox = null;
    private CheckBox mDisableGroundEffectFollowerCheckBox = null;
    private CheckBox mViewRawValuesCheckBox = null;
    private CheckBox mDisplayAngleValueCheckBox = null;
    private Button expertDisplayButton;

    /**
     * preference file to store all preference (for state recovering)
     */
    private SharedPreferences sharedPref = null;

    /**
     * Request code passed with the ExpertDisplayActivity launch in onClick.
     */
    private static final int REQUEST_EXPERT_DISPLAY = 0;

    /**
     * Opens the preference file, binds the check boxes and the expert display button,
     * and initialises the check boxes from the current state of the device handler.
     * The raw values check box stays hidden until the firmware is known to support it.
     * @param savedInstanceState the bundle holding state info for the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        setContentView(R.layout.activity_configuration_expert_mode);

        mRequireHiddenQuantityCheckBox = findViewById(R.id.requireHiddenQuantityCheckBox);
        mDisableGroundEffectFollowerCheckBox = findViewById(R.id.disableGroundEffectFollowerCheckBox);
        mViewRawValuesCheckBox = findViewById(R.id.viewRawCheckBox);
        mDisplayAngleValueCheckBox = findViewById(R.id.viewAngleValueCheckBox);
        expertDisplayButton = findViewById(R.id.expertDisplayButton);
        expertDisplayButton.setOnClickListener(ConfigurationExpertModeActivity.this);

        // Hidden at first; onStart shows it when the handler reports firmware version 289 or
        // above.
        mViewRawValuesCheckBox.setVisibility(View.GONE);

        mRequireHiddenQuantityCheckBox.setOnCheckedChangeListener(this);
        mDisableGroundEffectFollowerCheckBox.setOnCheckedChangeListener(this);
        mViewRawValuesCheckBox.setOnCheckedChangeListener(this);
        mDisplayAngleValueCheckBox.setOnCheckedChangeListener(this);


        // The listeners are registered before these calls, so a box whose state changes here fires
        // onCheckedChanged. That writes the same value back to the handler and, for three of the
        // boxes, to the preferences.
        mRequireHiddenQuantityCheckBox.setChecked(aishandler.getRequireHiddenQuantityState());
        mDisableGroundEffectFollowerCheckBox.setChecked(aishandler.getGroundFollowerAlgoState());
        mViewRawValuesCheckBox.setChecked(aishandler.getDisplayHiddenRawValues());
        mDisplayAngleValueCheckBox.setChecked(aishandler.getDisplayAngleValue());
    }

    @Override
    protected void onStart() {
        // A disconnected handler triggers onError, which sets RESULT_OK and finishes the activity.
        // The rest of onStart still runs, including attach.
        if(aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED) {
            onError("Disconnected");
        }
        super.onStart();
        aishandler.attach(this);

        // Checked on every start, so the box appears once the reported version reaches 289;
        // nothing here hides it again.
        if(aishandler.getFirmwareVersion() >= 289)
            mViewRawValuesCheckBox.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with attach in onStart, so the listener is registered only while the activity is
        // started.
        aishandler.detach(this);
    }

    /**
     * Overrides {@link CompoundButton.OnCheckedChangeListener#onCheckedChanged}.
     * Callback act on the state of the the check box
     * Set the callback behaviour for each check box
     *
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Boxes are told apart by reference. The ground-effect-follower box only updates the
        // handler; the other three also save their state with apply(), which writes in the
        // background.
        if (buttonView == mRequireHiddenQuantityCheckBox) {
            aishandler.setRequireHiddenQuantity(isChecked);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.saved_see_ground_effect_amplitude), isChecked);
            editor.apply();
        }
        else if (buttonView == mDisableGroundEffectFollowerCheckBox)
            aishandler.setGroundFollowerAlgoState(isChecked);
        else if (buttonView == mViewRawValuesCheckBox) {
            aishandler.setDisplayHiddenRawValues(isChecked);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.saved_diplay_hidden_raw_values), isChecked);
            editor.apply();
        }
        else if(buttonView == mDisplayAngleValueCheckBox) {
            aishandler.setDisplayAngleValue(isChecked);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.saved_diplay_angle_value), isChecked);
            editor.apply();
        }
    }

    /**
     * This screen ignores live data and status callbacks, so these bodies are empty.
     */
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
    public void onError(String message) {
        // Called from the disconnected check in onStart and by the handler. Either way the
        // launching activity receives RESULT_OK and the screen closes.
        setResult(RESULT_OK);
        finish();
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

    @Override
    public void onClick(View v) {
        // Only expertDisplayButton registers this class as a click listener, and the reference
        // check keeps any other view from opening the display.
        if(v == expertDisplayButton){
            Intent intent = new Intent(ConfigurationExpertModeActivity.this, ExpertDisplayActivity.class);
            startActivityForResult(intent, REQUEST_EXPERT_DISPLAY);
        }
    }
}
