/*
 * Displays live readings from the shared AISDeviceHandler singleton on a VectorAmplitudeView. It
 * plots the measured vector, an amplitude trace and, when the device sends one, a second hidden
 * trace. The fragment attaches as a listener in onStart and detaches in onStop, and between them
 * the handler's value callbacks all go through handleValue. handleValue picks the background
 * colour, holds the last unsaturated point after saturation and tracks the peak angle in hide
 * mode. Material markers are rebuilt from MaterialDatabaseHelper on start, on connect and on
 * material changes, each rotated by the reference angle. While hiding is on, a black hidden marker
 * is restored from mHiddenPoint.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class VectorFragment extends Fragment implements AISDeviceHandler.AISDeviceHandlerListener {

    AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private DataProcessor dataProcessor;
    private MaterialDatabaseHelper db;
    private List<Material> mMaterials;

    private boolean hideMode = false;
    VectorAmplitudeView mView;
    private int nextColor = 0;
    /**
     * Last hidden point received in onNewHideStatus; onConnected and onMaterialChanged redraw the
     * hidden marker from it after they clear all markers.
     */
    private PointF mHiddenPoint = new PointF(0, 0);
    /**
     * Number of further clean samples that still show the held point after saturation ends; it is
     * set to 3 on every saturated sample, so the circle stays red for three more samples.
     */
    private int mAfterSaturationCounter = 0;
    private PointF mAfterSaturationPoint = new PointF(0, 0);
    /**
     * Peak tracking for hide mode: followingAmp is true while amplitude stays above 30, maxAmp is
     * the largest amplitude in that run and correspondingAngle is its direction in degrees.
     */
    private boolean followingAmp = false;
    private double maxAmp = 0;
    private float correspondingAngle = 0;

    private static final String HIDDEN_NAME = "HIDDEN_NAME";
    private static final String MATERIAL_HIDDEN_NAME = "MATERIAL_HIDDEN_NAME";
    private static final String MATERIAL_PREPARING_NAME = "MATERIAL_PREPARING_NAME";

    /**
     * Time in ms used to pace vibrations in handleValue; starting at 0 lets the first qualifying
     * sample vibrate at once.
     */
    private long timeout = 0;

    /**
     * Converts the raw reference angle with the same scale as convertRawAngle, so a raw 16384
     * becomes a 90 degree rotation; returns early before the view exists.
     */
    private void updateExtraAngle(){
        if (mView == null) return;
        float angle = aishandler.getAngleRef() * 180f/ 32768f;
        mView.setRotationToDo(angle);
        mView.setUseExtraAngle(true, 120, -120);
    }

    /**
     * Sets the orange area from the handler's start and stop angles; the gray area is configured
     * only for firmware above 292.
     */
    private void updateOrangeArea(){
        if (mView == null) return;
        mView.setAreaAngles(convertRawAngle(aishandler.getAngleStart()), convertRawAngle(aishandler.getAngleStop()));
        if (AISDeviceHandler.getFirmwareVersion() > 292) {
            if (aishandler.getMuteOutOfOrange()) {
                // With muting outside the orange area, the gray area takes the same two angles
                // swapped, covering the arc from stop back round to start.
                mView.setAreaGrayAngles(convertRawAngle(aishandler.getAngleStop()), convertRawAngle(aishandler.getAngleStart()));
                mView.setDisplayMovableAreaGray(true);
            } else {
                mView.setDisplayMovableAreaGray(aishandler.getMuteGray());
                mView.setAreaGrayAngles(convertRawAngle(aishandler.getAngleStartGray()), convertRawAngle(aishandler.getAngleStopGray()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_display_vector, container, false);
        // mView is assigned here and the listener callbacks use it without null checks, so they
        // rely on this having run.
        mView = view.findViewById(R.id.fragmentCircleVectorView);

        mView.setDisplayMovableArea();

        mView.setMovableAreaParameters(false, 1);

        mView.addSignal("AMPLITUDE", Color.BLUE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clear points and marker
        mView.clearMarkers();

        // Get the data processor
        dataProcessor = aishandler.dataProcessor;

        // Attach to the AISDeviceHandler
        aishandler.attach(this);

        // Get the Database who contains materials information
        db = new MaterialDatabaseHelper(getActivity().getApplicationContext());

        // Create markers lines with the database data
        mMaterials = db.getAllMaterials();
        // nextColor is the colour PrepareAddMaterial gives the preview marker.
        nextColor = db.getNextColor();
        for(Material m : mMaterials)
        {
            // Stored material angles are shifted by the reference angle and wrapped by 360 once
            // per branch: 150 + 50 = 200 becomes -160, and -150 - 50 = -200 becomes 160.
            float angle = m.getAngle() + aishandler.getAngleRefDegree();
            if (angle > 180){
                angle = (-180f + (angle - 180));
            }
            if (angle < -180){
                angle = (180f - ((-180 - angle)));
            }
            mView.addMarker(m.getName(), m.getColor(), angle, m.getPrecision());
        }

        updateExtraAngle();
        updateOrangeArea();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The hidden marker is removed so it does not stay on the view while stopped; onConnected
        // and onMaterialChanged add it back when needed.
        mView.removeMarkerByName(MATERIAL_HIDDEN_NAME);

        // Detach from the AISDeviceHandler
        aishandler.detach(this);
    }


    @Override
    public void onConnected() {
        // Everything shown is rebuilt on connect: first the angles and areas from the handler,
        // then markers and points from scratch.
        updateExtraAngle();
        updateOrangeArea();

        // Clear points and marker
        mView.clearMarkers();
        mView.clearPoints();

        // Create markers lines with the database data
        mMaterials = db.getAllMaterials();
        for(Material m : mMaterials)
        {
            float angle = m.getAngle() + aishandler.getAngleRefDegree();
            if (angle > 180){
                angle = (-180f + (angle - 180));
            }
            if (angle < -180){
                angle = (180f - ((-180 - angle)));
            }
            mView.addMarker(m.getName(), m.getColor(), angle, m.getPrecision());
        }

        if (aishandler.getHideStatus()){
            // Angular window of the hidden marker: with a ground tolerance of 400 the first
            // formula gives 400 * 43 / 200 / 2 + 1 = 44, while firmware 289 and up uses atan2(400,
            // 8000), about 2.86 degrees.
            float angle_window = aishandler.getToleranceGround() * 43 / 200 / 2 + 1;
            if (AISDeviceHandler.getFirmwareVersion() >= 289){
                angle_window = (float)Math.toDegrees(Math.atan2(aishandler.getToleranceGround(), 8000));
            }

            mView.addMarker(MATERIAL_HIDDEN_NAME, Color.BLACK , DataProcessor.getAngle(mHiddenPoint), angle_window, true);
        }

        if (!aishandler.getHideStatus()){
            // The extra line is enabled exactly when the handler reports hiding on.
            mView.setExtraLineLogicState(false);
        }
        else{
            mView.setExtraLineLogicState(true);
        }
    }


    @Override
    public void onNewValue(short x, short y) {
        // Plain values switch the extra signal display off and expert values switch it on;
        // checking the state first changes the view only on a switch.
        if (mView.getDisplayExtraSignalState()){
            mView.setDisplayExtraSignal(false);
        }
        // Plain values carry no hidden quantity, so 0 is passed and the hidden flag is false.
        handleValue(x, y, false, (short)dataProcessor.getAmplitude(), (short)0);
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground){
        if (!mView.getDisplayExtraSignalState()){
            mView.setDisplayExtraSignal(true);
        }
        handleValue(x, y, true, (short)dataProcessor.getAmplitude(), ground);
    }

    private void handleValue(short x, short y, boolean hidden, short amplitude, short hidden_value){
        mView.setDisplayAngleValue(aishandler.getDisplayAngleValue());

        // Signal 0 is the amplitude and signal 1 the hidden trace, so a count of 2 means the
        // hidden trace exists; it is added with cleared points on the first hidden sample and
        // removed on the first plain one.
        if (hidden && (mView.getSignalCount() != 2)) {
            mView.addSignal(HIDDEN_NAME, Color.GREEN);
            mView.clearSignalPoints();
        } else if (!hidden && (mView.getSignalCount() == 2)) {
            mView.removeSignalByName(HIDDEN_NAME);
        }

        if (hidden){
            mView.addSignalPoint(1, hidden_value);
        }

        mView.addSignalPoint(0, amplitude);

        // Check if the signal is saturated or not
        if (dataProcessor.isSaturated()){
            // While saturated, the plotted point is the last unsaturated one from dataProcessor
            // instead of the current x and y.
            mView.setCircleBackground(Color.RED);
            PointF p = dataProcessor.getLastNotSaturatedValue();

            if (!hidden) {
                mView.addValue((short) p.x, (short) p.y);
            }
            else
            {
                mView.addValue((short)p.x, (short)p.y, hidden_value);
            }
            mAfterSaturationCounter = 3;
            mAfterSaturationPoint.set(p);

        }
        else{
            // Clean samples right after saturation still show the held point on red until the
            // counter reaches 0.
            if(mAfterSaturationCounter > 0)
            {
                mAfterSaturationCounter--;
                mView.setCircleBackground(Color.RED);
                if (!hidden)
                {
                    mView.addValue((short) mAfterSaturationPoint.x, (short) mAfterSaturationPoint.y);
                }
                else
                {
                    mView.addValue((short)mAfterSaturationPoint.x , (short)mAfterSaturationPoint.y, hidden_value);
                }

            }
            else{
                mView.setCircleBackground(Color.WHITE);
                // In hide mode, above amplitude 30 the extra line follows the direction of the
                // strongest sample in the current run; dropping to 30 or below ends the run,
                // resets the peak and hides the line.
                if (hideMode) {
                    double amp = dataProcessor.getAmplitude();
                    if (amp > 30) {
                        if (!followingAmp) {
                            maxAmp = amp;
                            followingAmp = true;
                            // atan2(y, x) gives radians from -pi to pi, turned into degrees, so x
                            // 0 and y 100 gives 90.
                            correspondingAngle = (float) Math.toDegrees((float) Math.atan2(y, x));
                        } else {
                            if (amp > maxAmp) {
                                maxAmp = amp;
                                correspondingAngle = (float) Math.toDegrees((float) Math.atan2(y, x));
                            }
                        }
                        mView.setExtraLineParameters(correspondingAngle, true);
                    } else {
                        followingAmp = false;
                        maxAmp = 0;
                        mView.setExtraLineParameters(40f, false);
                    }
                }
                if (!hidden)
                {
                    mView.addValue(x, y);
                }
                else{
                    mView.addValue(x, y, hidden_value);
                }
                if(AISDeviceHandler.getFirmwareVersion() > 292) {
                    // Both conditions must hold; vibrations are spaced 500 ms minus (amplitude -
                    // 20) / 2, so amplitude 120 sets timeout 50 ms back and the next vibration can
                    // come after 450 ms, meaning stronger signals vibrate more often.
                    if ((aishandler.getBipperMuted() & (amplitude > 20))) {
                        if ((System.currentTimeMillis() - timeout) >= 500) {
                            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            // The null check skips vibrating when no vibrator service is returned.
                            if (v != null) {
                                v.vibrate(20);
                            }
                            timeout = System.currentTimeMillis() - (amplitude - 20) / 2;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty,
                                 short battery, short amplitude, short ground,
                                 short hideAngle){
        // The hidden trace is shown only when the device requires it and hide is on. The ground
        // quantity is passed as the hidden value.
        handleValue(x, y, aishandler.getRequireHiddenQuantityState() & aishandler.getHideStatus(),
                amplitude, ground);
    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint){
        // The old hidden marker is removed first so repeated status updates never leave two of
        // them.
        mView.removeMarkerByName(MATERIAL_HIDDEN_NAME);
        if (hidden){
            float angle_window = aishandler.getToleranceGround() * 43 / 200 / 2 + 1;
            if (AISDeviceHandler.getFirmwareVersion() >= 289){
                angle_window = (float)Math.toDegrees(Math.atan2(aishandler.getToleranceGround(), 8000));
            }

            mView.addMarker(MATERIAL_HIDDEN_NAME, Color.BLACK, DataProcessor.getAngle(hiddenPoint), angle_window, true);
            // Saved so the marker can be redrawn after markers are cleared on connect or on a
            // material change.
            mHiddenPoint.set(hiddenPoint);
        }

        hideMode = hidden;
        mView.clearPoints();

        // The extra line state follows the handler's hide status, not the hidden argument.
        if (!aishandler.getHideStatus()){
            mView.setExtraLineLogicState(false);
        }
        else{
            mView.setExtraLineLogicState(true);
        }

    }

    @Override
    public void onNewBatteryValue(short batteryValue) {

    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue){
    }

    /**
     * Shows a preview marker at the given angle in the next material colour with precision 5;
     * PrepareAddMaterialDone removes it by name.
     */
    public void PrepareAddMaterial(float angle)
    {
        mView.addMarker(MATERIAL_PREPARING_NAME, nextColor, angle, 5);
    }

    public void PrepareAddMaterialDone()
    {
        mView.removeMarkerByName(MATERIAL_PREPARING_NAME);
    }

    @Override
    public void onMaterialChanged() {
        // Clear points and marker
        mView.clearMarkers();
        mView.clearPoints();

        // Create markers lines with the database data
        mMaterials = db.getAllMaterials();
        // nextColor is read again so the next preview uses the colour the database now reports.
        nextColor = db.getNextColor();
        for(Material m : mMaterials)
        {
            float angle = m.getAngle() + aishandler.getAngleRefDegree();
            if (angle > 180){
                angle = (-180f + (angle - 180));
            }
            if (angle < -180){
                angle = (180f - ((-180 - angle)));
            }
            mView.addMarker(m.getName(), m.getColor(), angle, m.getPrecision());
        }

        // Unlike onConnected, this checks the local hideMode set by onNewHideStatus.
        if (hideMode)
        {
            float angle_window = aishandler.getToleranceGround() * 43 / 200 / 2 + 1;
            if (AISDeviceHandler.getFirmwareVersion() >= 289){
                angle_window = (float)Math.toDegrees(Math.atan2(aishandler.getToleranceGround(), 8000));
            }
            mView.addMarker(MATERIAL_HIDDEN_NAME, Color.BLACK , DataProcessor.getAngle(mHiddenPoint), angle_window, true);
        }
    }

    /**
     * Maps a signed 16-bit raw angle to degrees: -32768 gives -180 and 16384 gives 90.
     */
    private float convertRawAngle(short val){
        return val * 180f / 32768f;
    }

    @Override
    public void onActionDone(int action){
        // Only the calibration clears the plotted points. Other codes are ignored.
        if (action == AISDeviceHandler.ACTION_DO_CALIBRATION)
        {
            mView.clearPoints();
        }
    }

    @Override
    public void onError(String message)
    {

    }

    @Override
    public void onMessage(String message)
    {

    }
}
