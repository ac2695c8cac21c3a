package com.cytetor.aismtc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MaterialChanceFragment
        extends
        Fragment
        implements
        AISDeviceHandler.AISDeviceHandlerListener,
        MaterialChanceView.MaterialEventListener
{

    // For management and link with AISDevice
    AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private DataProcessor dataProcessor;
    private MaterialChanceView mView;
    private MaterialDatabaseHelper db;
    private Vibrator vibrator;
    // For storing material to display
    private List<Material> mMaterials;

    // For working with sensor measures
    private static final float ANGLE_DETECTION_PRECISION = 20f;
    private float mLastAngle = 0.0f;
    private static final int WAITING_SIGNAL = 0;
    private static final int SIGNAL_INCREASING = 1;
    private static final int SIGNAL_DECREASING = 2;
    private int mCurrentState = WAITING_SIGNAL;
    private float mMaxAmplitude = 0;
    private float mMinAmplitude = 0;

    // For storing informations about material associated with current sensor
    // values
    private int mSelectedId = -1; // Id of selected material

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // Prepare view
        View rootView = inflater.inflate(R.layout.activity_display_material_chance, container, false);
        mView = rootView.findViewById(R.id.fragmentMaterialChanceView);
        mView.addMaterialEventListener(this);

        // Create vibrator service
        vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Link with the device data
        dataProcessor = aishandler.dataProcessor;
        aishandler.attach(this);

        // Get existing materials
        db = new MaterialDatabaseHelper(getActivity().getApplicationContext());
        // The cached list is the only source for the id lookups in the press, delete and select
        // handlers.
        mMaterials = db.getAllMaterials();
        mView.clearElements();
        for (Material mat : mMaterials) {
            mView.addElement(mat.getId(), mat.getName(), mat.getColor(), mat.getAngle(), mat.getPicture());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is detached while stopped, so no sensor callbacks update the view or the
        // vibrator then.
        aishandler.detach(this);
    }

    /**
     * Reads the latest amplitude and angle from dataProcessor, not from the callback arguments. It
     * runs for compact, expert and system-state packets alike, so each of these advances the state
     * machine.
     */
    private void handleValue() {
        float amplitude, angle, angleTarget, angleDiff;

        // Current value is saturated: show it without an angle
        if (dataProcessor.isSaturated()) {
            mView.setGlobalMaterialColor(Color.argb(80, 255, 0, 0));
            mView.setAmplitudeAndAngleValue(dataProcessor.getAmplitude(), Float.NaN);
        }
        else { // Not a glitch
            // Retrieve amplitude and angle
            amplitude = dataProcessor.getAmplitude();
            mView.setGlobalMaterialColor(Color.argb(50, 0, 0, 255));
            angle = dataProcessor.getAngle();
            // Convert angle with center defined by AisDevice calibration
            angle -= aishandler.getAngleRefDegree();
            // Ensure that angle is between -180 and +180
            if (angle > 180) { // Adjust value
                angle -= 360;
            } else if (angle < -180) { // Adjust value
                angle += 360;
            }

            // Check if object is detected, and if not angle is no longer
            // relevant
            if (amplitude < ANGLE_DETECTION_PRECISION) {
                angle = Float.NaN;
            }

            // Display values
            mView.setAmplitudeAndAngleValue(amplitude, angle);
            mLastAngle = angle;

            // According to current position within sequence ...
            switch (this.mCurrentState) {
                case WAITING_SIGNAL:
                    // Uses the same threshold as angle detection, so a sequence starts only when
                    // the angle is not NaN.
                    if (amplitude >= ANGLE_DETECTION_PRECISION) {
                        // Start observing amplitude
                        this.mMaxAmplitude = amplitude;
                        this.mCurrentState = SIGNAL_INCREASING;
                    }
                    break;

                case SIGNAL_INCREASING:
                    // Check if signal start to decrease
                    if (amplitude > this.mMaxAmplitude - ANGLE_DETECTION_PRECISION) {
                        // Signal still increasing, record new maximum value and
                        // exit
                        if (amplitude > this.mMaxAmplitude) {
                            this.mMaxAmplitude = amplitude;
                        }
                    } else { // Signal not increasing anymore, ...
                        // The target is the angle stored with the selected material, if any.
                        angleTarget = Float.NaN;
                        for (Material mat : mMaterials) {
                            if (mat.getId() == mSelectedId) {
                                angleTarget = mat.getAngle();
                            }
                        }
                        // Angle value has been set
                        if (!Float.isNaN(angleTarget) && !Float.isNaN(mLastAngle)) {
                            angleDiff = Math.abs(angleTarget - mLastAngle);
                            // Wraps the gap to the shorter way round the circle. For angles 170
                            // and -170 the raw gap is 340, which becomes 20.
                            if (angleDiff > 180.0f) {
                                angleDiff = 360f - angleDiff;
                            }
                            if (angleDiff <= 5f) {
                                this.vibrator.vibrate(500);
                            }
                        }
                        // New current state
                        this.mMinAmplitude = amplitude;
                        this.mCurrentState = SIGNAL_DECREASING;
                    }
                    break;

                case SIGNAL_DECREASING:
                    // Check if signal is starting to increase again
                    if (amplitude < ANGLE_DETECTION_PRECISION) {
                        // No more signal, go back to observing state
                        this.mCurrentState = WAITING_SIGNAL;
                    }
                    // Check if signal still decreasing
                    else if (amplitude < this.mMinAmplitude + ANGLE_DETECTION_PRECISION) {
                        // Signal still decreasing ...
                        // Record new minimum value if any, and leave
                        if (amplitude < this.mMinAmplitude) {
                            this.mMinAmplitude = amplitude;
                        }

                    }
                    // Signal increasing again ...
                    else {
                        // Switch to signal increasing state
                        this.mMaxAmplitude = amplitude;
                        this.mCurrentState = SIGNAL_INCREASING;
                    }
                    break;
            }
        }
    }

    @Override
    public void onNewValue(short x, short y) {
        // Do the same thing as extended values
        handleValue();
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
        // Do the same thing as compact values
        handleValue();
    }

    @Override
    public void onNewBatteryValue(short batteryValue) {

    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue) {

    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty,
            short battery, short amplitude, short ground, short hideAngle) {
        handleValue();
    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {

    }

    @Override
    public void onActionDone(int action) {

    }

    @Override
    public void onMaterialPress(int id) {
        // Check if selected id can be referenced as a material
        Material m = null;
        // An id not found in the cached list clears the selection.
        for (Material mat : mMaterials) {
            if (id == mat.getId()) {
                m = mat;
                break;
            }
        }
        if (m == null) {
            mSelectedId = -1;
            mView.markElement(-1);
        } else if (mSelectedId == id) {
            mSelectedId = -1;
            mView.markElement(-1);
        } else {
            mSelectedId = id;
            mView.markElement(mSelectedId);
        }

    }

    @Override
    public void onMaterialChanged() {
        // Rebuilds the view from the database with the same steps as onStart.
        mMaterials = db.getAllMaterials();
        mView.clearElements();
        for (Material mat : mMaterials) {
            mView.addElement(mat.getId(), mat.getName(), mat.getColor(), mat.getAngle(), mat.getPicture());
        }
    }

    @Override
    public void onDeleteMaterial(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Check if selected id can be referenced as a material
        Material material = null;
        for (Material m : mMaterials) {
            if (id == m.getId()) {
                material = m;
                break;
            }
        }
        if (material == null) {
            // Do nothing
            return;
        }

        builder.setTitle(material.getName());
        builder.setMessage("Delete?");
        // This is a final copy so the anonymous click listener can capture it.
        final Material selected = material;
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			/*
			 * @see
			 * android.content.DialogInterface.OnClickListener#onClick(android
			 * .content.DialogInterface, int)
			 */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.deleteMaterial(selected);
                // The list is not reloaded here. The change is signalled through aishandler
                // instead.
                aishandler.signalMaterialChange();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			/*
			 * @see
			 * android.content.DialogInterface.OnClickListener#onClick(android
			 * .content.DialogInterface, int)
			 */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onSelectMaterial(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Check if idSeleceted can be referenced as a material
        Material material = null;
        for (Material m : mMaterials) {
            if (id == m.getId()) {
                material = m;
                break;
            }
        }
        if (material == null) {
            // Do nothing
            return;
        }

        // The angle is captured when the selection dialog opens, not when Ok is pressed.
        material.setAngle(mLastAngle);

        builder.setTitle(material.getName());
        builder.setMessage("Define as actual target signature.");
        final Material selected = material;
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			/*
			 * @see
			 * android.content.DialogInterface.OnClickListener#onClick(android
			 * .content.DialogInterface, int)
			 */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.updateMaterial(selected);
                aishandler.signalMaterialChange();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			/*
			 * @see
			 * android.content.DialogInterface.OnClickListener#onClick(android
			 * .content.DialogInterface, int)
			 */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onMessage(String message) {

    }

}
