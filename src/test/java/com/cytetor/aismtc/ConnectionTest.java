/*
 * Each test pairs a sensor, starts the device list and opens the display through the base class
 * helpers, then drives the link with taps, back key events and screen lock broadcasts. Results are
 * read by polling with waitFor on the handler's state and data processor, and by counting command
 * bytes the sensor received. Those counts grow within a test, one step at a time, as traced below.
 */
package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connect and measure, from the device list as a user taps it.
 */
public class ConnectionTest extends AppTestBase {

    @Test
    public void tapConnectsMeasuresAndBackClosesTheLink() throws Exception {
        pairSensor(293);
        sensor.placeTarget(300, 400);
        startMain();
        openDisplay(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Read system state", shadowOf(progress).getMessage().toString());
        // A target at (300, 400) lies 500 from the origin, so an amplitude of exactly 500 shows a
        // live point arrived, and the progress dialog must be gone by then.
        waitFor("a live point", () -> handler.dataProcessor.getAmplitude() == 500f);
        assertFalse(progress.isShowing());
        // The drawer's battery row shows the sensor's 17.4 V on the 15.8..19 V scale.
        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // (17.4 - 15.8) / (19 - 15.8) = 1.6 / 3.2 = 0.5, so the adapter's private level must read
        // 50 within 1.
        waitFor("the battery row", () -> Math.abs((float) ReflectionHelpers.getField(drawer.getAdapter(), "mBatteryLevel") - 50f) < 1f);

        sensor.placeTarget(-400, 0);
        // (-400, 0) lies on the negative x axis, so the magnitude is 180 whichever sign the
        // processor gives the angle.
        waitFor("the new angle", () -> Math.abs(handler.dataProcessor.getAngle()) == 180f);

        // Back is sent as a down then an up event, and the dialog that follows is identified by
        // its message.
        display.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        display.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The connection will be closed. Continue?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnToList();
        assertTrue(sensor.receivedCommands().contains(0xE0));

        // The list now starts with the opened sensor, and tapping it connects again.
        openDisplay(0);
        // Two taps on the first row, one per openDisplay call, give two 0xDF commands.
        assertEquals(2, count(0xDF));
    }

    @Test
    public void drawerDisconnectAndScreenLockCloseTheLinkAndUnlockReopensIt() throws Exception {
        pairSensor(293);
        startMain();
        openDisplay(0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off alone closes the open link and brings the 0xE0 count to 1.
        waitFor("the link to close", () -> handler.getState() == AISDeviceHandler.STATE_DISCONNECTED);
        assertEquals(1, count(0xE0));

        // Locked again while the link is still opening: it closes as soon as it is up.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // Right after unlock and one idle the handler is still opening, the window the next lock
        // must hit.
        assertEquals(AISDeviceHandler.STATE_OPENING_CONNECTION, handler.getState());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor("the opening link to close", () -> handler.getState() == AISDeviceHandler.STATE_DISCONNECTED);
        assertEquals(2, count(0xE0));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor("the link to reopen", () -> handler.getState() == AISDeviceHandler.STATE_CONNECTED);

        // Locked and unlocked behind another screen: the display opens the link once back in front.
        display.pause().stop();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor("the link to close", () -> handler.getState() == AISDeviceHandler.STATE_DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // A real second passes between two main looper idles, so threads other than the main one
        // can run while the display stays stopped.
        Thread.sleep(1000);
        idle();
        display.restart().resume();
        waitFor("the link to reopen", () -> handler.getState() == AISDeviceHandler.STATE_CONNECTED);
        // The latest dialog, the spinner, must close once the link is back.
        waitFor("the spinner to close", () -> !ShadowDialog.getLatestDialog().isShowing());

        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // Drawer row 6 disconnects: with the three closes by screen lock above, the 0xE0 count
        // reaches 4.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        returnToList();
        assertEquals(4, count(0xE0));
    }

    @Test
    public void silentSensorEndsTheDisplayWithCommunicationError() throws Exception {
        pairSensor(293);
        sensor.switchOff();
        startMain();
        ListView list = main.get().findViewById(R.id.bluetoothDevicesListView);
        // The display is built by hand from the intent that tapping the first row started, with
        // the sensor switched off so it never answers.
        list.performItemClick(list.getChildAt(0), 0, 0);
        main.pause().stop();
        display = org.robolectric.Robolectric.buildActivity(DisplayActivity2.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        waitFor("the display to end", () -> display.get().isFinishing());
        returnToList();
        // The toast is read after returning to the list, once the display has finished.
        assertEquals("Communication error", ShadowToast.getTextOfLatestToast());
    }
}
