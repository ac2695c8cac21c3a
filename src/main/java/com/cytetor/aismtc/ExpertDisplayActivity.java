package com.cytetor.aismtc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * This activity is where we draw the expert mode curve
 */
public class ExpertDisplayActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener {
    /**
     * The shared handler is taken when the activity is constructed, before onCreate.
     */
    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    private PlotView mPlot = null;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_display);
        mPlot = findViewById(R.id.expertPlotView);
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        // Not cancelable, so the spinner stays up until the calibration's onActionDone or onError
        // closes it.
        mProgress.setCancelable(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expertdisplay, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_zero:
                aishandler.setAction(AISDeviceHandler.ACTION_DO_CALIBRATION);
                // The spinner is dismissed only by the calibration's reply or by an error.
                mProgress.setMessage(getString(R.string.calibrating));
                mProgress.show();
                break;
            case R.id.action_autozoom:
                mPlot.autoZoom();
                break;
            case R.id.action_clear:
                mPlot.clearAll();
                mPlot.zoomOutMax();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void newvalue(short x, short y) {
        mPlot.addPoint(x, y);
        mPlot.invalidate();
    }

    @Override
    protected void onStart() {
        if(aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED) {
            // onError finishes the activity, but onStart still goes on to attach. onStop then
            // disables expert display and detaches.
            onError("Disconnected");
        }
        super.onStart();
        aishandler.attach(this);
        // Expert display is enabled after attaching and disabled before detaching, so values
        // arrive only while this listener is registered.
        aishandler.setExpertDisplay(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.setExpertDisplay(false);
        aishandler.detach(this);
    }

    /**
     * A spinner still up when the screen goes, as on rotation, is closed with it.
     */
    @Override
    protected void onDestroy() {
        mProgress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onError(String message) {
        mProgress.cancel();
        // An error ends the activity with RESULT_OK, not RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onMaterialChanged() {

    }

    @Override
    public void onActionDone(int action) {
        // Only the zero calibration clears the plot and closes the spinner. Other action results
        // are ignored.
        if(action == AISDeviceHandler.ACTION_DO_CALIBRATION) {
            mPlot.clearAll();
            mProgress.cancel();
        }
    }

    @Override
    public void onNewValue(short x, short y) {
        newvalue(x, y);
    }

    @Override
    public void onNewBatteryValue(short batteryValue) {

    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {
        if(hidden) {
            // The same gray at alpha 80 of 255, so the hide marker stays translucent.
            int gray = Color.argb(80, Color.red(Color.GRAY), Color.green(Color.GRAY), Color.blue(Color.GRAY));
            // The hidden point is reduced to an angle. Only that angle and the marker color are
            // given to the plot.
            mPlot.addMaterial(new Material(0, "HIDE", null, gray, PolarUtils.getAngle(hiddenPoint.x, hiddenPoint.y), 0));
        } else {
            // Clears every material on the plot, not just the HIDE marker.
            mPlot.clearMaterials();
        }
    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue) {

    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
        newvalue(x, y);
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle) {
        // Only x and y are plotted. The other state fields are ignored.
        newvalue(x, y);
    }
}
