/*
 * Screen with two buttons that ask the shared AISDeviceHandler to save its settings to flash or to
 * reset them to factory values. A click only sends the request. The confirmation toast appears
 * later, when the handler reports the finished action through onActionDone, so the activity must
 * be attached between onStart and onStop. A disconnected handler, or an error the handler reports,
 * closes the screen with RESULT_OK.
 */
package com.cytetor.aismtc;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ConfigurationPersistentMemoryActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener, View.OnClickListener {
    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private Button saveButton;
    private Button resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_persistent_memory);

        saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(this);
        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this);
    }

    /**
     * Associate "disconnected" with the callback onError()
     * @see   #onCreate
     */
    @Override
    public void onStart() {
        // If the handler is already disconnected, onError finishes the activity at once; attach
        // below still runs.
        if(aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED) {
            onError("Disconnected");
        }

        super.onStart();
        aishandler.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.detach(this);
    }

    /**
     * Associate a callback behavior (save, reset parameter to default parameter) to the button located in the 'persitant memory' panel of {@link ConfigurationPersistentMemoryActivity}
     * @implNote {@link AISDeviceHandler#saveToFlash()}
     * @implNote {@link AISDeviceHandler#resetToFactory()}
     */
    @Override
    public void onClick(View view) {
        if(view == saveButton) {
            // Only the request is sent here. The "Saved." toast appears when the handler reports
            // ACTION_SAVE.
            aishandler.saveToFlash();
        }
        else if(view == resetButton) {
            // As with save, feedback comes only through onActionDone with ACTION_RESET_TO_FACTORY.
            aishandler.resetToFactory();
        }
    }

    @Override
    public void onActionDone(int action) {
        // Action codes other than save and reset are ignored.
        if (action == AISDeviceHandler.ACTION_SAVE) {
            Toast.makeText(getApplicationContext(), "Saved.", Toast.LENGTH_SHORT).show();
        }
        else if(action == AISDeviceHandler.ACTION_RESET_TO_FACTORY) {
            Toast.makeText(getApplicationContext(), "Reseted.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(String message) {
        // The launching activity sees RESULT_OK whether the close came from the onStart check or
        // from a handler error.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * This screen does not use measurement or status callbacks, so they do nothing.
     */
    @Override
    public void onNewValue(short x, short y) {

    }

    @Override
    public void onMessage(String message) {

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
    public void onNewHideStatus(boolean hidden,PointF hiddenPoint) {
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle) {
    }
}
