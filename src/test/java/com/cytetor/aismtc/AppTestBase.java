package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.concurrent.Callable;

/**
 * Starts the app as AppStart does, against a stand-in sensor, and drives it screen by screen.
 * The link's worker posts to the main looper, so every wait keeps that looper running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final AISDeviceHandler handler = AISDeviceHandler.getInstance();
    protected StandInSensor sensor;
    protected ActivityController<MainActivity> main;
    protected ActivityController<DisplayActivity2> display;

    /** Bluetooth on, location granted, one sensor with this firmware paired. */
    protected StandInSensor pairSensor(int firmware) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        sensor = new StandInSensor(firmware);
        sensor.pair("MTC Pro 1");
        return sensor;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** The child started last, to take it on through its life cycle. */
    protected ActivityController<? extends Activity> child;

    /** Starts the activity the parent asked for last, as Android would. */
    protected <T extends Activity> T startChild(Activity parent, Class<T> type) {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent, intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        child = started;
        return started.get();
    }

    /** Hands a finished child's result back to its parent. */
    protected static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** How many times the sensor received this command. */
    protected int count(int command) {
        int n = 0;
        for (int c : sensor.receivedCommands())
            if (c == command)
                n++;
        return n;
    }

    /** Taps the list's row and opens the display it starts, then waits for the link. */
    protected DisplayActivity2 openDisplay(int row) throws Exception {
        ListView list = main.get().findViewById(R.id.bluetoothDevicesListView);
        list.performItemClick(list.getChildAt(row), row, row);
        main.pause().stop();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        display = Robolectric.buildActivity(DisplayActivity2.class, intent).setup();
        waitFor("connection", () -> handler.getState() == AISDeviceHandler.STATE_CONNECTED);
        return display.get();
    }

    /** After the display finished: its result goes to the list, which comes back to front. */
    protected void returnToList() throws Exception {
        idle();
        assertTrue(display.get().isFinishing());
        display.pause().stop().destroy();
        returnTo(main.get(), display.get());
        main.restart().resume();
        waitFor("disconnection", () -> handler.getState() == AISDeviceHandler.STATE_DISCONNECTED);
    }

    /** A camera app answers with a 160x120 thumbnail. */
    protected static void takePhoto(Activity activity, int pictureView) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(pictureView).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
    }

    @After
    public void closeLink() throws Exception {
        handler.closeConnection();
        waitFor("disconnection", () -> handler.getState() == AISDeviceHandler.STATE_DISCONNECTED);
        if (sensor != null)
            sensor.stop();
        ShadowBluetoothDevice.reset();
    }
}
