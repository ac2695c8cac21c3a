package com.cytetor.aismtc;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import java.util.List;

/**
 * Configures the orange area and, on newer firmware, the gray area and the muting
 * outside the orange area. Changes are sent to the device handler.
 *
 */

public class ConfigurationOrangeRedActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener,
        VectorAmplitudeView.ModifySelectionListener {
    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    VectorAmplitudeView mView;
    private short mLastStartAngle = 0;
    private short mLastStopAngle = 0;
    private CheckBox muteCheckBox;
    private CheckBox grayCheckBox;
    private short mLastStartAngleGray=0 ;
    private short mLastStopAngleGray = 0;

    /**
     * Converts the handler's reference angle from raw units (32768 = 180 degrees) to degrees and
     * rotates the view by it. For example, a raw 16384 rotates by 90 degrees. Returns without
     * effect while mView is still null.
     */
    private void updateExtraAngle() {
        if(mView == null) return;

        float extraAngle;
        extraAngle = aishandler.getAngleRef() * 180f / 32768f;
        mView.setUseExtraAngle(true, 120.0f, -120.0f);
        mView.setRotationToDo(extraAngle);
    }

    /**
     * Associates the activity with activity_configuration.xml, sets up the VectorAmplitudeView
     * (background amplitude, movable area, extra angle) and binds the check boxes.
     * On newer firmware:
     *      checking muteCheckBox grays the circle and disables grayCheckBox,
     *      unchecking it restores the circle and enables grayCheckBox;
     *      grayCheckBox enables or clears the gray area.
     * Otherwise both check boxes are hidden.
     * @param savedInstanceState the bundle holding state info for the activity
     * @see      #updateExtraAngle
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        mView = findViewById(R.id.vectorAmplitudeView);

        mView.setDisplayBackgroundAmplitude();
        mView.setDisplayMovableArea();
        updateExtraAngle();

        muteCheckBox = findViewById(R.id.checkBoxOrangeMute);
        grayCheckBox = findViewById(R.id.checkBoxGrayZone);

        // The mute and gray area options exist only above firmware 292. Below that, both boxes are
        // hidden and get no listeners.
        if(aishandler.getFirmwareVersion() > 292) {
            muteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Muting grays the circle, hides the gray area and locks grayCheckBox.
                    // Unmuting restores the gray area display from the handler's stored gray flag.
                    aishandler.setMuteOutOfOrange(((CheckBox) v).isChecked());

                    if(((CheckBox) v).isChecked()) {        // Work on COLOR
                        mView.setCircleBackground(Color.LTGRAY);
                        mView.setDisplayMovableAreaGray(false);
                        grayCheckBox.setEnabled(false);
                    }
                    else {
                        mView.setCircleBackground(Color.WHITE);
                        mView.setDisplayMovableAreaGray(aishandler.getMuteGray());
                        grayCheckBox.setEnabled(true);
                    }
                }
            });
            grayCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking sends an empty 0..0 gray area but keeps mLastStartAngleGray and
                    // mLastStopAngleGray, so checking again restores the previous area.
                    if(!((CheckBox) v).isChecked()) {
                        aishandler.setAreaAnglesGray((short) 0, (short)0);
                        mView.setAreaGrayAngles(convertRawAngle((short) 0),convertRawAngle((short) 0));
                        mView.setDisplayMovableAreaGray(false);
                    }
                    else {
                        aishandler.setAreaAnglesGray(mLastStartAngleGray,mLastStopAngleGray);
                        mView.setAreaGrayAngles(convertRawAngle(mLastStartAngleGray) ,convertRawAngle(mLastStopAngleGray));

                        mView.setDisplayMovableAreaGray(true);
                    }
                }
            });
        }
        else {
            muteCheckBox.setVisibility(View.INVISIBLE);
            grayCheckBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        if(aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED) {
         onError("Disconnected");
        }
        super.onStart();

       // Markers are cleared first so that each return to this screen rebuilds them instead of
       // adding duplicates.
       mView.clearMarkers();
        MaterialDatabaseHelper mDatabaseHelper = new MaterialDatabaseHelper(getApplicationContext());
        List<Material> materialList = mDatabaseHelper.getAllMaterials();
        float angle;
        for(Material mM : materialList) {
            angle = mM.getAngle() + aishandler.getAngleRefDegree();
            // Wrap the angle back into [-180, 180]
            if(angle > 180.0f) {
                // For example, 170 + 30 = 200 becomes -160.
                angle = angle - 360.0f;
            }
            if(angle < -180.0f) {
                // Same as angle + 360: -170 + -30 = -200 becomes 160. Only one wrap is applied, so
                // the sum must stay within -540..540.
                angle = 180.f - (-180.0f - angle);
            }
            mView.addMarker(mM.getName(),mM.getColor(),angle,mM.getPrecision());
        }

        aishandler.attach(this);
        mView.addMovableListener(this);
        mLastStartAngle = aishandler.getAngleStart();
        mLastStopAngle = aishandler.getAngleStop();

        mLastStartAngleGray = aishandler.getAngleStartGray();
        mLastStopAngleGray = aishandler.getAngleStopGray();

        mView.setAreaAngles(convertRawAngle(mLastStartAngle), convertRawAngle(mLastStopAngle));

        if(aishandler.getFirmwareVersion() > 292) {
            muteCheckBox.setChecked(aishandler.getMuteOutOfOrange());
            // With mute on, this matches a click on muteCheckBox. With mute off, the circle
            // background is left as it is.
            if (aishandler.getMuteOutOfOrange()) {
                mView.setCircleBackground(Color.LTGRAY);
                mView.setDisplayMovableAreaGray(false);
                grayCheckBox.setEnabled(false);
            }
            else {
                mView.setDisplayMovableAreaGray(aishandler.getMuteGray());
            }
            grayCheckBox.setChecked(aishandler.getMuteGray());
            // Gray angles reach the view even when the gray area is unchecked;
            // setDisplayMovableAreaGray decides whether they show.
            mView.setAreaGrayAngles(convertRawAngle(mLastStartAngleGray) ,convertRawAngle(mLastStopAngleGray));

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with attach in onStart, so a stopped screen gets no more device callbacks.
        aishandler.detach(this);
    }


    @Override
    public void onNewValue(short x, short y) {
        mView.addValue(x,y);
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onActionDone(int action) {

    }

    @Override
    public void onError(String message) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only the check states are refreshed here from the handler.
     */
    @Override
    public void onConnected() {
        if(aishandler.getFirmwareVersion() > 292) {
            muteCheckBox.setChecked(aishandler.getMuteOutOfOrange());
            grayCheckBox.setChecked(aishandler.getMuteGray());
        }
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

    /**
     * Selections arrive in degrees and are compared in raw units. Each pair is sent whole when
     * either bound changed, so moving one edge still sends both. The gray pair is handled only
     * above firmware 292.
     */
    @Override
    public void onModifySelection(float start, float stop, float gStart, float gStop){
        short _start = convertAngleRaw(start);
        short _stop = convertAngleRaw(stop);
        short _gStart = convertAngleRaw(gStart);
        short _gStop = convertAngleRaw(gStop);
        boolean update = false;

        if(_start != mLastStartAngle) {
            mLastStartAngle = _start;
            update = true;
        }
        if(_stop != mLastStopAngle) {
            mLastStopAngle = _stop;
            update = true;
        }
        if(update)
            aishandler.setAreaAngles(_start,_stop);

        if(aishandler.getFirmwareVersion() > 292) {
            update = false;
            if (_gStart != mLastStartAngleGray) {
                mLastStartAngleGray = _gStart;
                update = true;
            }
            if (_gStop != mLastStopAngleGray) {
                mLastStopAngleGray = _gStop;
                update = true;
            }
            if (update)
                aishandler.setAreaAnglesGray(_gStart, _gStop);
        }
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
        // x and y are plotted the same way as in onNewValue.
        mView.addValue(x,y);
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle) {
        // Only x and y are plotted.
        mView.addValue(x,y);
    }

    /**
     * Convert an angle in degrees into the device's raw value (180 degrees = 32768)
     * @param angle the angle in degrees
     * @return the raw value as a short
     * @see   #convertRawAngle
     *
     */
    private short convertAngleRaw(float angle) {
        // Truncates toward zero: 90 gives 16384, and 45.5 gives 8283. Exactly 180 gives 32768,
        // which wraps to -32768 in the short, the same as -180.
        return (short)((32768f * (angle)) / 180f);
    }

    /**
     * Convert a raw value of the device into an angle in degrees (32768 = 180 degrees)
     * @param angle the raw value
     * @return the angle in degrees
     * @see   #convertAngleRaw
     *
     */
    private float convertRawAngle(short angle) {
        // The full short range maps from -180 up to about 179.9945 degrees for 32767.
        return (angle * 180f)/ 32768f;
    }
}
