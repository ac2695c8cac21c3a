/*
 * Lets the user redefine the detector's reference: after the button press it watches incoming
 * amplitude values and, once one reaches SUFFICIENT_AMP, sends that sample's x and y to the device
 * handler, whose completion callback shows a confirmation and closes the screen. A background
 * thread waits up to 10 seconds for that capture; if none happens it posts END_WAIT to the static
 * pHandler and finishes. The static flag is_sufficient_amp is the state shared by the sample
 * callbacks, the waiting thread, pHandler and the back-key check.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * ConfigurationReferenceActivity class: Defines the reference for material detection
 */
public class ConfigurationReferenceActivity extends AppCompatActivity
implements AISDeviceHandler.AISDeviceHandlerListener, View.OnClickListener, VerticalSeekBarView.VerticalSeekBarChangeListener {

    private static final String NO_DATA = "The iron ball was not recognized";
    private static final String REDEFINED = "Reference redefined and saved in the permanent memory";
    private static final String INFO = "Click the button, then approach the iron ball until amplitude reaches 1000";
    private static final String STR_APPROACH = "Approach the iron ball until amplitude reaches 1000";
    private static final int SUFFICIENT_AMP = 1000;
    private static final int END_WAIT = 1;
    private static final int CANCEL = 2;
    /**
     * True means no capture is pending. onClick sets it false to arm one capture, and it turns
     * true again when the reference is sent, on timeout or on back press. It is static so the
     * worker thread and the static pHandler read the same flag, and volatile so the waiting
     * thread sees the main thread's write.
     */
    private static volatile boolean       is_sufficient_amp = true;
    private TextView mTextReference;
    private TextView mTextReferenceInfo;
    private Button mRedefineButton;
    private static AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    /**
     * Static so the static pHandler can show toasts; onClick sets it before arming, and END_WAIT
     * and CANCEL are only posted while armed, so it is set by then.
     */
    private static Context context;
    private VerticalSeekBarView mSeekBars;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_reference);

        // Activity layout
        mTextReferenceInfo = findViewById(R.id.textReferenceInfo);
        mTextReferenceInfo.setText(INFO);
        mRedefineButton = findViewById(R.id.buttonRedefine);
        mRedefineButton.setOnClickListener(this);
        mTextReference = findViewById(R.id.textReference);

        mSeekBars = findViewById(R.id.verticalSeekBarReference);
        mSeekBars.addBar(0, SUFFICIENT_AMP, "Amplitude", Color.BLUE);
        mSeekBars.setDisplaySelector(0, false);

        mSeekBars.addListener(this);
    }

    @Override
    protected void onStart() {
        // onError finishes the activity, but the rest of onStart still runs and attaches to the
        // handler; onStop later detaches it.
        if (aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED)
            onError("Disconnected");
        super.onStart();
        aishandler.attach(this);
        mTextReference.setVisibility(View.GONE);
        // Disarms any capture left over from an earlier visit, so samples arriving before the
        // button press are ignored.
        is_sufficient_amp = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        aishandler.detach(this);
    }

    @Override
    public void onError(String message) {
        // RESULT_OK is returned even on error, so the caller cannot tell an error exit from a
        // normal one by the result code.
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

        switch (action) {
            case AISDeviceHandler.ACTION_REDEFINE_REFERENCE:
                // Uses the application context because the activity finishes right after showing
                // the toast.
                Toast.makeText(getApplicationContext(), REDEFINED, Toast.LENGTH_LONG).show();
                this.finish();
                break;
        }
    }

    @Override
    public void onMaterialChanged() {
    }

    public short getAmplitude(short x_value, short y_value){

        // Euclidean length of the sample, e.g. x = 600, y = 800 gives 1000, which just reaches
        // SUFFICIENT_AMP.
        return ((short) (float) Math.sqrt(x_value*x_value+y_value*y_value));
    }

    private void handleNewAmplitudeValue(int amplitude, short x, short y) {

        mSeekBars.setValue(0, amplitude);

        // Check and set together so a capture fires once per arming; later samples at or above
        // 1000 see the flag already true and are only displayed.
        if (amplitude >= SUFFICIENT_AMP && ! is_sufficient_amp) {
            is_sufficient_amp = true;
            aishandler.redefineReference(x, y);
        }

    }
    @Override
    public void onNewValue(short x, short y) {
        handleNewAmplitudeValue(getAmplitude(x, y), x, y);
    }

    @Override
    public void onNewExpertValue(short x, short y, short ground) {
        handleNewAmplitudeValue(getAmplitude(x, y), x, y);
    }

    @Override
    public void onNewBatteryValue(short batteryValue) {
    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {
    }

    @Override
    public void onClick(View v) {
        mSeekBars.setVisibility(View.VISIBLE);
        mTextReferenceInfo.setVisibility(View.GONE);
        mRedefineButton.setVisibility(View.GONE);
        mTextReference.setVisibility(View.VISIBLE);
        mTextReference.setText(STR_APPROACH);
        // Arms the capture; from here the sample callbacks and the thread below watch this flag.
        is_sufficient_amp = false;

        context = getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waiting for amplitude reaching 1000
                long redefine_start = System.currentTimeMillis();
                while ((System.currentTimeMillis()<=redefine_start+10000) && (!is_sufficient_amp));    //do nothing

                // If amplitude is not reaching 1000
                if (!is_sufficient_amp) {
                    // The toast must be shown through pHandler rather than directly on this worker
                    // thread.
                    pHandler.sendEmptyMessage(END_WAIT);
                    finish();
                }
            }
        }).start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Cancels only while a capture is armed; the event is still passed on, so back also closes
        // the screen as usual.
        if(!is_sufficient_amp && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            pHandler.sendEmptyMessage(CANCEL);
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public void onTemperatureCompensationValue(short temperatureValue)
    {
    }
    public static Handler pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case END_WAIT:
                    Toast.makeText(context, NO_DATA, Toast.LENGTH_LONG).show();
                    // Disarms so a late sample cannot send a reference after the timeout.
                    is_sufficient_amp = true;
                    break;
                case CANCEL:
                    Toast.makeText(context, "Operation cancelled", Toast.LENGTH_LONG).show();
                    is_sufficient_amp = true;
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onValueModified(int position, float value)
    {
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle)
    {
        // Uses the amplitude reported by the device directly instead of computing it from x and y.
        handleNewAmplitudeValue(amplitude, x, y);
    }
}
