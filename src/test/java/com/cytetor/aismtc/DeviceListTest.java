/*
 * Covers the list screen: which bonded and discovered devices become rows, how the last opened
 * sensor is starred and moved first, what a refused Bluetooth or location request does, the about
 * screen's version, and that each activity lays out. Rows are read by asking the list's adapter
 * for a fresh view at a position, not from on-screen children. Bluetooth state, bonded devices,
 * discovery broadcasts and permissions are set through Robolectric shadows before or while the
 * main activity runs.
 */
package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;


/**
 * The device list, the about screen and every screen opening on its own resources.
 */
public class DeviceListTest extends AppTestBase {

    /**
     * Builds a new row view for position through the adapter and returns the text of the view with
     * the given id, which must be a TextView in the row layout or the cast fails.
     */
    private String row(int position, int field) {
        ListView list = main.get().findViewById(R.id.bluetoothDevicesListView);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
    }

    /**
     * True when the star image of a freshly built row at position is visible.
     */
    private boolean starred(int position) {
        ListView list = main.get().findViewById(R.id.bluetoothDevicesListView);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.staredImageView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsBondedSensorsThenPutsTheLastOpenedFirstWithItsStar() throws Exception {
        pairSensor(293);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(phone).setName("Phone");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
        bonded.add(phone);
        // The bonded set now holds the paired sensor and a device named Phone; only one row is
        // expected, so Phone is not listed.
        shadowOf(adapter).setBondedDevices(bonded);

        startMain();
        ListView list = main.get().findViewById(R.id.bluetoothDevicesListView);
        assertEquals(1, list.getCount());
        assertEquals("MTC Pro 1", row(0, R.id.deviceNameTextView));
        assertEquals("@" + StandInSensor.ADDRESS, row(0, R.id.deviceAddressTextView));
        assertFalse(starred(0));
        assertEquals(View.GONE, main.get().findViewById(R.id.noDeviceHintTextView).getVisibility());

        openDisplay(0);
        display.get().finish();
        returnToList();
        // Destroying and restarting the main activity rebuilds the list, which now has two rows
        // with the star on the first only.
        main.pause().stop().destroy();
        startMain();
        assertEquals(2, ((ListView) main.get().findViewById(R.id.bluetoothDevicesListView)).getCount());
        assertTrue(starred(0));
        assertFalse(starred(1));
    }

    @Test
    public void emptyListShowsTheHintAndRefreshAddsFoundSensors() {
        // Bluetooth on and coarse location granted but nothing bonded, so the list starts empty
        // and shows its hint.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.noDeviceHintTextView).getVisibility());

        main.get().findViewById(R.id.refreshImageButton).performClick();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.GONE, main.get().findViewById(R.id.noDeviceHintTextView).getVisibility());
        // While discovering, the hint is hidden and the progress bar is shown.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.discoveryProgressBar).getVisibility());

        found("11:11:11:11:11:11", null);
        found("22:22:22:22:22:22", "MTC Pro 2");
        // Three finds: a nameless device, a named sensor and a Headset; only the two sensors end
        // up listed.
        found("33:33:33:33:33:33", "Headset");
        // Discovery is cancelled on the adapter before the finished broadcast, so the
        // isDiscovering check below can only pass if the app starts a new discovery.
        adapter.cancelDiscovery();
        main.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        // A nameless find asks for one more discovery, which lists every sensor again, named now.
        assertTrue(adapter.isDiscovering());
        found("22:22:22:22:22:22", "MTC Pro 2");
        found("11:11:11:11:11:11", "MTC Pro 1");
        main.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.refreshImageButton).getVisibility());
        assertEquals(2, ((ListView) main.get().findViewById(R.id.bluetoothDevicesListView)).getCount());
        assertEquals("MTC Pro 2", row(0, R.id.deviceNameTextView));
        // The rows end as 22:22:22:22:22:22 then 11:11:11:11:11:11, and the refresh button is back
        // once the second discovery finishes.
        assertEquals("MTC Pro 1", row(1, R.id.deviceNameTextView));
    }

    /**
     * Sends ACTION_FOUND for a new device with the given address and name, which may be null, then
     * idles so the list receives it.
     */
    private void found(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        main.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalIsSaid() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain();
        // The adapter is left disabled, so startup asks to enable Bluetooth with a result request;
        // answering RESULT_CANCELED must give the toast.
        Intent ask = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(main.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth not enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedLocationFinishesTheApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startMain();
        // Bluetooth is on but coarse location was never granted, so startup requests it; replying
        // DENIED to that same request code finishes the activity.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        main.get().onRequestPermissionsResult(shadowOf(main.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void infoShowsTheVersionName() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startMain();
        ((android.support.design.widget.BottomNavigationView) main.get().findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_infos);
        // Selecting the info item in the bottom bar starts InfoActivity, whose version row must
        // read 1.0.
        InfoActivity info = startChild(main.get(), InfoActivity.class);
        assertEquals("1.0", ((TextView) info.findViewById(R.id.currentVersionValueTextView)).getText().toString());
    }

    @Test
    public void everyScreenOpensOnItsOwnResources() {
        Class<?>[] screens = {MainActivity.class, DisplayActivity2.class, InfoActivity.class,
                MaterialViewActivity.class, MaterialAddActivity.class, MaterialEditActivity.class,
                DiscoveryAddActivity.class, DiscoveryViewActivity.class, ConfigurationChoiceActivity.class,
                ConfigurationOrangeRedActivity.class, ConfigurationToleranceActivity.class,
                ConfigurationTemperatureCompensationActivity.class, ConfigurationGroundEffectActivity.class,
                ConfigurationExpertModeActivity.class, ConfigurationPersistentMemoryActivity.class,
                ConfigurationReferenceActivity.class, ExpertDisplayActivity.class};
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each screen is built and run through setup on its own with no extras; a decor view
        // height above zero shows its layout was inflated and measured, and the class name labels
        // any failure.
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            assertTrue(screen.getSimpleName(), activity.getWindow().getDecorView().getHeight() > 0);
        }
    }
}
