/*
 * Drives the connected display against a sensor whose settings, target position and hide state the
 * tests set and read. Helpers reach private fields by reflection: the pager adapter gives the
 * vector tab, whose view holds the markers, the orange area, the last point and the circle paint.
 * Bottom bar selections go through select, which idles the main looper before the checks. The
 * drawer tests compare recycled row views with fresh ones and toggle the mute row, and
 * pairSensor(292) gives a six-row drawer with Disconnect instead.
 */
package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The vector tab, the bottom actions and the beeper mute on a connected display.
 */
public class DisplayTest extends AppTestBase {

    /**
     * Reads the display's private pagerAdapter and returns its registered fragment 0 cast to
     * VectorFragment.
     */
    private VectorFragment vectorTab() {
        ViewPageAdapter tabs = ReflectionHelpers.getField(display.get(), "pagerAdapter");
        return (VectorFragment) tabs.getRegisteredFragment(0);
    }

    /**
     * Lists each marker as name@angle, with the angle rounded to a whole degree, in the view's own
     * order.
     */
    private List<String> markers() {
        List<String> names = new ArrayList<>();
        for (VectorAmplitudeViewMarker marker : ReflectionHelpers.<List<VectorAmplitudeViewMarker>>getField(vectorTab().mView, "mMarkers"))
            names.add(marker.getName() + "@" + Math.round(marker.getAngle()));
        return names;
    }

    private int background() {
        Paint paint = ReflectionHelpers.getField(vectorTab().mView, "mCirclePaint");
        // Forcing the alpha byte to 0xFF lets the paint colour compare equal to opaque Color
        // constants such as WHITE and RED.
        return paint.getColor() | 0xFF000000;
    }

    private void select(int item) {
        ((BottomNavigationView) display.get().findViewById(R.id.bottom_navigation_display)).setSelectedItemId(item);
        idle();
    }

    /**
     * Rows without a menu name TextView are labelled battery, so the battery row compares like the
     * menu rows.
     */
    private static String label(View row) {
        TextView name = row.findViewById(R.id.menuNameTextView);
        return name == null ? "battery" : name.getText().toString();
    }

    private boolean shown(int item) {
        return display.get().findViewById(item).getVisibility() == View.VISIBLE;
    }

    @Test
    public void vectorTabShowsMaterialsOrangeAreaLivePointsSaturationAndHideMarker() throws Exception {
        MaterialDatabaseHelper db = new MaterialDatabaseHelper(RuntimeEnvironment.getApplication());
        // Gold at 10 and Iron at -30 give markers at 55 and 15 once the 45 degree reference is
        // added.
        db.addMaterial(new Material(-1, "Gold", null, Color.RED, 10f, 5f));
        db.addMaterial(new Material(-1, "Iron", null, Color.BLUE, -30f, 5f));
        pairSensor(293);
        // On the same scale as 8192 for 45 degrees, 4096 and 12288 give 22.5 and 67.5.
        sensor.settings.reference = 8192;
        sensor.settings.angleStart = 4096;
        sensor.settings.angleStop = 12288;
        sensor.placeTarget(300, 400);
        startMain();
        openDisplay(0);

        // Markers sit at the material's angle plus the 45 degree reference.
        assertEquals("[Gold@55, Iron@15]", markers().toString());
        // The orange area, mapped back the way the view reports a drag, is the sensor's 22.5..67.5.
        VectorAmplitudeView view = vectorTab().mView;
        VectorAmplitudeViewMovableArea area = ReflectionHelpers.getField(view, "mMovableArea");
        float rotation = ReflectionHelpers.getField(view, "mRotationToDo");
        // Area angles are converted back from the view's 120..-120 span and un-rotated by
        // mRotationToDo, within 0.1 degree.
        assertEquals(22.5f, VectorAmplitudeUtils.doRotation(VectorAmplitudeUtils.convertAngleBack(120, -120, area.getStartAngle()), -rotation), 0.1f);
        assertEquals(67.5f, VectorAmplitudeUtils.doRotation(VectorAmplitudeUtils.convertAngleBack(120, -120, area.getStopAngle()), -rotation), 0.1f);
        // PointF equality compares x and y, so the wait ends only when the view's last point is
        // exactly the target.
        waitFor("the live point", () -> new PointF(300, 400).equals(ReflectionHelpers.getField(view, "mLastPoint")));
        assertEquals(Color.WHITE, background());

        // A target at (8000, 0) turns the circle red, and moving back to (300, 400) restores
        // white.
        sensor.placeTarget(8000, 0);
        waitFor("the red background", () -> background() == Color.RED);
        sensor.placeTarget(300, 400);
        waitFor("the white background", () -> background() == Color.WHITE);

        select(R.id.action_hide);
        waitFor("hide mode", () -> markers().contains("MATERIAL_HIDDEN_NAME@53"));
        // Hide mode adds a hidden-material marker and sets the sensor's hidden flag.
        assertTrue(sensor.hidden);
    }

    @Test
    public void bottomActionsCalibrateSetSensitivityHideAndAddMaterial() throws Exception {
        pairSensor(293);
        sensor.placeTarget(0, 500);
        sensor.settings.reference = 8192;
        startMain();
        openDisplay(0);
        waitFor("a live point", () -> handler.dataProcessor.getAmplitude() == 500f);

        select(R.id.action_calibrate);
        waitFor("calibration", () -> "Calibrated".equals(ShadowToast.getTextOfLatestToast()));
        // Calibration is confirmed both by its toast and by 0xDC among the received commands.
        assertTrue(sensor.receivedCommands().contains(0xDC));

        select(R.id.action_sensitivity);
        // Choosing the first item of the sensitivity dialog sets the sensor's sensitivity to 0 and
        // the bar's icon to the high cast one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("sensitivity", () -> "Sensitivity set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, sensor.settings.sensitivity);
        BottomNavigationView bar = display.get().findViewById(R.id.bottom_navigation_display);
        assertEquals(R.drawable.ic_action_cast_high, shadowOf(bar.getMenu().findItem(R.id.action_sensitivity).getIcon()).getCreatedFromResId());
        assertTrue(shown(R.id.action_hide));
        assertFalse(shown(R.id.action_unhide));

        select(R.id.action_hide);
        waitFor("hide mode", () -> handler.getHideStatus());
        // Hiding with the target at (0, 500) records 500 as the sensor's hide y.
        assertEquals(500, sensor.hideY);
        assertFalse(shown(R.id.action_hide));
        assertTrue(shown(R.id.action_unhide));
        // In hide mode only unhide is shown and sensitivity is hidden, until unhide restores both.
        assertFalse(shown(R.id.action_sensitivity));
        select(R.id.action_unhide);
        waitFor("normal mode", () -> !handler.getHideStatus());
        assertFalse(sensor.hidden);
        assertTrue(shown(R.id.action_hide));
        assertFalse(shown(R.id.action_unhide));
        assertTrue(shown(R.id.action_sensitivity));

        select(R.id.action_add_material);
        // Half a second of main looper time is run so the add material screen has been started
        // before its intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent add = shadowOf(display.get()).getNextStartedActivity();
        assertEquals(MaterialAddActivity.class.getName(), add.getComponent().getClassName());
        // The target at 90 degrees, seen from the 45 degree reference.
        assertEquals(45f, add.getFloatExtra("angle", 0), 0.01f);
    }

    @Test
    public void beeperRowTogglesTheSensorsMuteAndMutedSensorVibrates() throws Exception {
        pairSensor(293);
        startMain();
        openDisplay(0);
        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // Scrolled in a short window, the drawer gives each row back its own view.
        for (int shown : new int[]{0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0}) {
            drawer.setSelection(shown);
            drawer.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            drawer.layout(0, 0, 300, 100);
            for (int i = 0; i < drawer.getChildCount(); i++)
                assertEquals(label(drawer.getAdapter().getView(drawer.getFirstVisiblePosition() + i, null, drawer)),
                        label(drawer.getChildAt(i)));
        }

        View row = drawer.getAdapter().getView(5, null, drawer);
        assertEquals("Mute beeper", ((TextView) row.findViewById(R.id.menuNameTextView)).getText().toString());
        // Clicking the row changes its label in place, and the sensor's mute follows.
        drawer.performItemClick(row, 5, 5);
        assertEquals("Unmute beeper", ((TextView) row.findViewById(R.id.menuNameTextView)).getText().toString());
        waitFor("the sensor's mute", () -> sensor.settings.beeperMuted);

        sensor.placeTarget(30, 0);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // With the beeper muted, a target at (30, 0) makes the phone vibrate for 20 ms.
        waitFor("a vibration", () -> shadowOf(vibrator).getMilliseconds() == 20);
    }

    @Test
    public void olderFirmwareHasExitInsteadOfMute() throws Exception {
        pairSensor(292);
        startMain();
        openDisplay(0);
        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // pairSensor(292) gives six drawer rows, with Disconnect at row 5 where 293 has Mute
        // beeper.
        assertEquals(6, drawer.getAdapter().getCount());
        View row = drawer.getAdapter().getView(5, null, drawer);
        assertEquals("Disconnect", ((TextView) row.findViewById(R.id.menuNameTextView)).getText().toString());
        drawer.performItemClick(row, 5, 5);
        returnToList();
        // Disconnect returns to the list, and no 0xEF reaches the sensor.
        assertFalse(sensor.receivedCommands().contains(0xEF));
    }
}
