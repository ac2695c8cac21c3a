package com.cytetor.aismtc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * THE START: the host's part. The app runs inside Robolectric, so this starts it as the device
 * would: Bluetooth on, location granted as a user does at the prompt, one stand-in sensor paired,
 * MainActivity launched. It writes target/start.png and prints the rows of the device list.
 * Run it with the README's start command; the test command does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        StandInSensor sensor = new StandInSensor(293);
        sensor.pair("MTC Pro 1");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ListView list = controller.get().findViewById(R.id.bluetoothDevicesListView);
        System.out.println("Device list (" + list.getCount() + " rows), screen in " + png.getPath() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.deviceNameTextView)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.deviceAddressTextView)).getText());
        }
        controller.pause().stop().destroy();
        sensor.stop();
    }
}
