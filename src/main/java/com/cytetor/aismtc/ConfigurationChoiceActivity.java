/*
 * Screen listing the configuration sub-screens; tapping a row highlights it and starts the
 * matching activity for a result. While started, it registers itself as a listener on the
 * AISDeviceHandler from getInstance, attaching in onStart and detaching in onStop. Of the listener
 * callbacks it reacts only to onError, which sets RESULT_OK and closes the screen. A sub-screen
 * that returns RESULT_OK goes through onError as well, so the close carries on to whichever
 * activity started this one. If the handler is already disconnected when the screen starts, the
 * screen finishes.
 */
package com.cytetor.aismtc;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ConfigurationChoiceActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult ignores them and looks only
     * at the result code.
     */
    private static final int REQUEST_CODE_ORANGE_BLUE = 0;
    private static final int REQUEST_CODE_TOLERANCE = 1;
    private static final int REQUEST_CODE_TEMPERATURE_COMPENSATION = 2;
    private static final int REQUEST_GROUND_EFFECT = 3;
    private static final int REQUEST_CODE_EXPERT_VIEW = 4;
    private static final int REQUEST_CODE_SAVE_TO_FLASH = 5;
    private static final int REQUEST_CODE_REDEFINE_REFERENCE = 6;

    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_choice);
    }


    @Override
    protected void onStart() {

        // finish only schedules the close, so the rest of onStart still runs and attaches the
        // listener; onStop later detaches it.
        if (aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED) {
            finish();
        }

        super.onStart();
        aishandler.attach(this);

        // A new adapter and click listener are installed on every start, so coming back from a
        // sub-screen rebuilds the list.
        ConfigurationChoiceListAdapter adapter = new ConfigurationChoiceListAdapter(getApplicationContext());

        ListView configurationListView = findViewById(R.id.configurationChoicesListView);
        configurationListView.setAdapter(adapter);
        configurationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears the selected state on every visible row before marking the tapped one, so
                // only one row looks selected.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setSelected(false);
                }

                view.setSelected(true);

                Intent i;

                // Positions match ConfigurationChoiceListAdapter's index constants, which also fix
                // the order of that adapter's rows.
                switch (position) {

                    case ConfigurationChoiceListAdapter.ORANGE_BLUE_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationOrangeRedActivity.class);
                        startActivityForResult(i, REQUEST_CODE_ORANGE_BLUE);
                        break;
                    case ConfigurationChoiceListAdapter.TOLERANCE_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationToleranceActivity.class);
                        startActivityForResult(i, REQUEST_CODE_TOLERANCE);
                        break;
                    case ConfigurationChoiceListAdapter.TEMPERATURE_COMPENSATION_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationTemperatureCompensationActivity.class);
                        startActivityForResult(i, REQUEST_CODE_TEMPERATURE_COMPENSATION);
                        break;
                    case ConfigurationChoiceListAdapter.GROUND_EFFECT_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationGroundEffectActivity.class);
                        startActivityForResult(i, REQUEST_GROUND_EFFECT);
                        break;
                    case ConfigurationChoiceListAdapter.EXPERT_MODE_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationExpertModeActivity.class);
                        startActivityForResult(i, REQUEST_CODE_EXPERT_VIEW);
                        break;
                    case ConfigurationChoiceListAdapter.SAVE_TO_FLASH_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationPersistentMemoryActivity.class);
                        startActivityForResult(i, REQUEST_CODE_SAVE_TO_FLASH);
                        break;
                    case ConfigurationChoiceListAdapter.REFERENCE_INDEX:
                        i = new Intent(ConfigurationChoiceActivity.this, ConfigurationReferenceActivity.class);
                        startActivityForResult(i, REQUEST_CODE_REDEFINE_REFERENCE);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.detach(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // forward user action outside this activity
        if (resultCode == RESULT_OK) {
            // Reuses onError's handling: a sub-screen that finished with RESULT_OK makes this
            // screen finish with RESULT_OK too. Other result codes, such as RESULT_CANCELED from
            // the back button, leave this screen open.
            onError("");
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * This callback and the remaining device callbacks do nothing on this screen.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onError(String message) {
        // Any reported error, whatever its message, closes this screen with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onNewBatteryValue(short batteryValue) {

    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {

    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {

    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle) {

    }

    @Override
    public void onActionDone(int action) {

    }

    @Override
    public void onNewValue(short x, short y) {

    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue) {

    }

    @Override
    public void onMaterialChanged() {

    }
}
