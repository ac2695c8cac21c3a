package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: connect and measure, through the list as a user taps it.
 */
public class ConnectionTest extends AppTestBase {

    @Test
    public void tapConnectsMeasuresAndBackClosesTheLink() throws Exception {
        pairSensor(293);
        sensor.placeTarget(300, 400);
        startMain();
        DisplayActivity2 display = openDisplay(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("a live point", () -> handler.dataProcessor.getAmplitude() == 500f);
        assertFalse(progress.isShowing());

        sensor.placeTarget(-400, 0);
        waitFor("the new angle", () -> Math.abs(handler.dataProcessor.getAngle()) == 180f);

        closeDisplay(display);
        assertTrue(sensor.receivedCommands().contains(0xE0));
    }
}
