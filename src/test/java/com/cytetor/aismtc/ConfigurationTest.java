/*
 * Walks from the device list through the display's drawer and the seven-row configuration list
 * into each configuration screen, then checks both directions of the link: controls change the
 * sensor's settings or flash, and values the sensor reports appear on screen. Most tests pair the
 * sensor themselves first so they can preset its settings before the link reads them; open pairs
 * it only when no test did. Some tests also check that a stopped screen leaves the handler's
 * callbacks, and the last follows a lost link back up through every screen.
 */
package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drawer > Configuration, then each of its seven rows, against the stand-in sensor.
 */
public class ConfigurationTest extends AppTestBase {

    /**
     * Kept so a test can hand results back through the choice list to the display.
     */
    private ConfigurationChoiceActivity choice;

    /** Connects, opens the configuration list from the drawer and taps the given row. */
    private <T extends Activity> T open(int firmware, int row, Class<T> screen) throws Exception {
        // When the test already paired a sensor, its firmware stands and the argument is not used.
        if (sensor == null)
            pairSensor(firmware);
        startMain();
        openDisplay(0);
        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // Drawer row 1 opens the configuration list; getView builds the row view the click is made
        // on.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        choice = startChild(display.get(), ConfigurationChoiceActivity.class);
        ListView rows = choice.findViewById(R.id.configurationChoicesListView);
        assertEquals(7, rows.getAdapter().getCount());
        // Rows used below: 0 orange/red areas, 1 tolerance, 2 temperature compensation, 3 ground
        // effect, 4 expert mode, 5 persistent memory, 6 reference.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return startChild(choice, screen);
    }

    private static void touch(android.view.View view, int action, float x, float y) {
        // Coordinates are in the view's own pixels; event times and meta state are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags the area's start handle a little way round; each move reaches the sensor on the next pass. */
    private void drag(VectorAmplitudeView view, String area, Callable<Boolean> sent) throws Exception {
        // mC0x and mC0y are read as the start handle's current position, so the drag begins on it.
        VectorAmplitudeViewMovableArea handles = ReflectionHelpers.getField(view, area);
        float x = ReflectionHelpers.getField(handles, "mC0x");
        float y = ReflectionHelpers.getField(handles, "mC0y");
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 3; step++) {
            touch(view, MotionEvent.ACTION_MOVE, x, y - 30 * step);
            // Each step moves 30 more pixels up; the condition waits until the handler's start
            // value equals the sensor's, so each move is on the sensor before the next one is
            // made.
            waitFor("the link to take the move", sent);
        }
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void areasDragToTheSensorAndTheMuteBoxTogglesIt() throws Exception {
        // One stored material gives the one marker checked below.
        new MaterialDatabaseHelper(RuntimeEnvironment.getApplication()).addMaterial(new Material(-1, "Gold", null, Color.RED, 10f, 5));
        pairSensor(293);
        // Preset grey area, so after the drag its stop can be checked unchanged at -4096.
        sensor.settings.grayStart = -8192;
        sensor.settings.grayStop = -4096;
        ConfigurationOrangeRedActivity screen = open(293, 0, ConfigurationOrangeRedActivity.class);
        VectorAmplitudeView view = screen.findViewById(R.id.vectorAmplitudeView);
        assertEquals(1, ReflectionHelpers.<List<?>>getField(view, "mMarkers").size());

        drag(view, "mMovableArea", () -> handler.getAngleStart() == sensor.settings.angleStart);
        // Only the start handle moved: the start differs from its earlier value and the stop stays
        // 16384.
        assertNotEquals(8192, sensor.settings.angleStart);
        assertEquals(16384, sensor.settings.angleStop);
        drag(view, "mMovableAreaGrey", () -> handler.getAngleStartGray() == sensor.settings.grayStart);
        assertNotEquals(-8192, sensor.settings.grayStart);
        assertEquals(-4096, sensor.settings.grayStop);

        ((CheckBox) screen.findViewById(R.id.checkBoxOrangeMute)).performClick();
        waitFor("the sensor's orange mute", () -> sensor.settings.muteOutOfOrange);
    }

    @Test
    public void toleranceStartsAtTheSensorsAndStepsByOne() throws Exception {
        pairSensor(293);
        sensor.settings.tolerance = 25;
        // The second bar follows the live value reported for this target, which is waited for at
        // the end.
        sensor.placeTarget(90, 120);
        ConfigurationToleranceActivity screen = open(293, 1, ConfigurationToleranceActivity.class);
        VerticalSeekBarView bars = screen.findViewById(R.id.verticalSeekBarView);
        assertEquals(25f, bars.getValue(0), 0);
        screen.findViewById(R.id.plusButtonLayout).performClick();
        // Plus then minus: 25 to 26 and back to 25, each waited for on the sensor, while the
        // ground tolerance stays at 60.
        waitFor("26", () -> sensor.settings.tolerance == 26);
        screen.findViewById(R.id.minusButtonLayout).performClick();
        waitFor("25", () -> sensor.settings.tolerance == 25);
        assertEquals(60, sensor.settings.toleranceGround);
        waitFor("the live amplitude", () -> bars.getValue(1) == 150f);
    }

    @Test
    public void temperatureBoxReachesTheSensorAndTheBarFollowsTheDrift() throws Exception {
        pairSensor(293);
        sensor.temperatureCompensation = 42;
        ConfigurationTemperatureCompensationActivity screen = open(293, 2, ConfigurationTemperatureCompensationActivity.class);
        VerticalSeekBarView bar = screen.findViewById(R.id.verticalSeekBarView);
        // Only the sensor's reading can set the bar to 42, so this proves the value arrived.
        waitFor("the drift", () -> bar.getValue(0) == 42f);
        ((CheckBox) screen.findViewById(R.id.disableTemperatureCompensationcheckBox)).performClick();
        waitFor("the sensor's flag", () -> sensor.settings.temperatureAlgoOff == 1);
    }

    @Test
    public void olderFirmwareAsksForTheTemperatureValueAndBattery() throws Exception {
        pairSensor(288);
        sensor.temperatureCompensation = 37;
        ConfigurationTemperatureCompensationActivity screen = open(288, 2, ConfigurationTemperatureCompensationActivity.class);
        VerticalSeekBarView bar = screen.findViewById(R.id.verticalSeekBarView);
        waitFor("the compensation value", () -> bar.getValue(0) == 37f);
        List<Integer> commands = sensor.receivedCommands();
        // Firmware 288 takes another path: the third and fourth commands must be 0xD7 and 0xD9,
        // 0xDA must be sent at some point and 0xE3 never.
        assertEquals(Integer.valueOf(0xD7), commands.get(2));
        assertEquals(Integer.valueOf(0xD9), commands.get(3));
        assertTrue(commands.contains(0xDA));
        assertFalse(commands.contains(0xE3));
    }

    @Test
    public void groundEffectSendsANewToleranceOnReleaseOnly() throws Exception {
        pairSensor(293);
        sensor.settings.toleranceGround = 1500;
        ConfigurationGroundEffectActivity screen = open(293, 3, ConfigurationGroundEffectActivity.class);
        SeekBar bar = screen.findViewById(R.id.seekBar);
        assertEquals(1500, bar.getProgress());
        // A release at the unchanged 1500 sends nothing; only the release at 2000 does, so exactly
        // one 0xE6 is counted and the tolerance stays 20.
        screen.onStopTrackingTouch(bar);
        bar.setProgress(2000);
        screen.onStopTrackingTouch(bar);
        waitFor("the new ground tolerance", () -> sensor.settings.toleranceGround == 2000);
        assertEquals(20, sensor.settings.tolerance);
        assertEquals(1, count(0xE6));
        child.pause().stop();
        // Stopping the screen must remove it from the handler's callbacks.
        assertFalse(ReflectionHelpers.<List<?>>getField(handler, "mCallbacks").contains(screen));
    }

    @Test
    public void expertBoxesSetTheFlagsAndThePlotZeroesZoomsAndClears() throws Exception {
        // No sensor is paired yet, so open pairs one with firmware 293.
        ConfigurationExpertModeActivity screen = open(293, 4, ConfigurationExpertModeActivity.class);
        ((CheckBox) screen.findViewById(R.id.requireHiddenQuantityCheckBox)).performClick();
        ((CheckBox) screen.findViewById(R.id.viewRawCheckBox)).performClick();
        ((CheckBox) screen.findViewById(R.id.viewAngleValueCheckBox)).performClick();
        ((CheckBox) screen.findViewById(R.id.disableGroundEffectFollowerCheckBox)).performClick();
        waitFor("the ground follower flag", () -> sensor.settings.groundFollowerAlgoOff == 1);
        // These three flags are read back from the handler, not from the sensor.
        assertTrue(handler.getRequireHiddenQuantityState() && handler.getDisplayHiddenRawValues() && handler.getDisplayAngleValue());

        screen.findViewById(R.id.expertDisplayButton).performClick();
        ExpertDisplayActivity expert = startChild(screen, ExpertDisplayActivity.class);
        PlotView plot = expert.findViewById(R.id.expertPlotView);
        List<?> points = ReflectionHelpers.getField(plot, "mAllPoints");
        // More than three points are needed before zeroing and again before zooming, so autozoom
        // has a spread to fit.
        waitFor("live points", () -> points.size() > 3);
        shadowOf(expert).clickMenuItem(R.id.action_zero);
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The spinner stays up until the zero completes, and 0xDC must have reached the sensor.
        waitFor("the zero", () -> !spinner.isShowing());
        assertTrue(sensor.receivedCommands().contains(0xDC));
        waitFor("live points", () -> points.size() > 3);
        float width = (float) ReflectionHelpers.getField(plot, "mMaxX") - (float) ReflectionHelpers.getField(plot, "mMinX");
        shadowOf(expert).clickMenuItem(R.id.action_autozoom);
        // Autozoom must narrow the X range measured before it.
        assertTrue((float) ReflectionHelpers.getField(plot, "mMaxX") - (float) ReflectionHelpers.getField(plot, "mMinX") < width);
        shadowOf(expert).clickMenuItem(R.id.action_clear);
        // At most one point, since a live point may arrive right after clearing.
        assertTrue(points.size() <= 1);

        // Hidden 0.6 degrees above the X axis: the wedge straddles 0 and takes in no window corner,
        // so it runs from the origin to its two edge points and back.
        handler.setHideState(true, new PointF(6000, 60));
        waitFor("the hide wedge", () -> !ReflectionHelpers.<List<?>>getField(plot, "mMaterials").isEmpty());
        String wedge = shadowOf(((BitmapDrawable) plot.getBackground()).getBitmap()).getDescription();
        // Splitting on LINE_TO gives one piece more than there are segments, so length - 1 counts
        // them: three.
        assertEquals(wedge, 3, wedge.split("LINE_TO").length - 1);
        // Leaving hide mode before the flag checks puts the plot back in normal mode.
        handler.setHideState(false, null);
        waitFor("normal mode", () -> !handler.getHideStatus());

        // The three saved flags come back when the list is created again.
        handler.setRequireHiddenQuantity(false);
        handler.setDisplayHiddenRawValues(false);
        handler.setDisplayAngleValue(false);
        // Creating a fresh MainActivity must read the three flags back from saved storage, turning
        // them on again.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(handler.getRequireHiddenQuantityState() && handler.getDisplayHiddenRawValues() && handler.getDisplayAngleValue());
        // Cleared again so later tests start with the three flags off.
        handler.setRequireHiddenQuantity(false);
        handler.setDisplayHiddenRawValues(false);
        handler.setDisplayAngleValue(false);
    }

    @Test
    public void saveKeepsTheSettingsAndResetRestoresTheFactoryOnes() throws Exception {
        pairSensor(293);
        sensor.settings.tolerance = 33;
        ConfigurationPersistentMemoryActivity screen = open(293, 5, ConfigurationPersistentMemoryActivity.class);
        screen.findViewById(R.id.buttonSave).performClick();
        waitFor("Saved.", () -> "Saved.".equals(ShadowToast.getTextOfLatestToast()));
        // Save copied tolerance 33 into the sensor's flash.
        assertEquals(33, sensor.flash.tolerance);
        screen.findViewById(R.id.resetButton).performClick();
        waitFor("Reseted.", () -> "Reseted.".equals(ShadowToast.getTextOfLatestToast()));
        // Reset puts the sensor's working tolerance back to 20.
        assertEquals(20, sensor.settings.tolerance);
        child.pause().stop();
        assertFalse(ReflectionHelpers.<List<?>>getField(handler, "mCallbacks").contains(screen));
    }

    @Test
    public void referenceTakesTheFirstStrongAngleAndSaves() throws Exception {
        ConfigurationReferenceActivity screen = open(293, 6, ConfigurationReferenceActivity.class);
        // Redefine is pressed before the target is placed, so the screen must wait for a strong
        // reading.
        screen.findViewById(R.id.buttonRedefine).performClick();
        sensor.placeTarget(0, 1200);
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("Reference redefined and saved in the permanent memory", ShadowToast.getTextOfLatestToast());
        assertEquals(16384, sensor.settings.reference);
        // 16384 in both the working settings and the flash shows the new reference was also saved.
        assertEquals(16384, sensor.flash.reference);
        List<Integer> commands = sensor.receivedCommands();
        // 0xEA must be the second command after 0xED.
        assertEquals(Integer.valueOf(0xEA), commands.get(commands.indexOf(0xED) + 2));
    }

    @Test
    public void referenceWithoutTheIronBallGivesUpAfterTenSeconds() throws Exception {
        ConfigurationReferenceActivity screen = open(293, 6, ConfigurationReferenceActivity.class);
        screen.findViewById(R.id.buttonRedefine).performClick();
        // Ten seconds of real time pass before polling for the give-up toast; the reference stays
        // 0.
        Thread.sleep(10000);
        waitFor("the give-up", () -> "The iron ball was not recognized".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, sensor.settings.reference);
    }

    @Test
    public void lostLinkClosesTheConfigurationBackToTheList() throws Exception {
        ConfigurationToleranceActivity screen = open(293, 1, ConfigurationToleranceActivity.class);
        // The lost link closes the screen first; each result is then passed up by hand, closing
        // the choice list, then the display, then returning to the device list.
        sensor.switchOff();
        waitFor("the screen to close", screen::isFinishing);
        returnTo(choice, screen);
        assertTrue(choice.isFinishing());
        returnTo(display.get(), choice);
        returnToList();
        // The error toast is the last one shown once the list is back.
        assertEquals("Communication error", ShadowToast.getTextOfLatestToast());
    }
}
