/*
 * Adds discoveries through the add screen and checks what reaches the discovery database and the
 * list screen. The first test opens the add screen from the connected display's drawer, feeds it a
 * GPS fix through the shadow location manager, and checks the stored fields, the listener cleanup
 * and that the display keeps its link. The second opens it from a selected material with GPS off
 * and checks the prefilled name and the zero coordinates. Both read back through a
 * DiscoveryDatabaseHelper on the application context.
 */
package com.cytetor.aismtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Adding a discovery and seeing the discoveries.
 */
public class DiscoveryTest extends AppTestBase {

    /**
     * Both fields are made per test instance on the Robolectric application: db reads what the
     * screens stored, and locations is the manager whose shadow sets providers and simulates
     * fixes.
     */
    private final DiscoveryDatabaseHelper db = new DiscoveryDatabaseHelper(RuntimeEnvironment.getApplication());
    private final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerAddsADiscoveryWithTheLocationFixAndShowsItWhileStayingConnected() throws Exception {
        pairSensor(293);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startMain();
        openDisplay(0);
        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // Drawer row 3 starts the add screen, and row 4 below starts the discovery list.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        DiscoveryAddActivity add = startChild(display.get(), DiscoveryAddActivity.class);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(6.25);
        fix.setAltitude(420);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the add screen's listener, and one idle lets it update the
        // location text and status icon.
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals("Location found.", text(add.getWindow().getDecorView(), R.id.discoveryLocationTextView));
        assertEquals(R.drawable.ic_action_location_found, shadowOf(((ImageView) add.findViewById(R.id.discoveryStatusImageView)).getDrawable()).getCreatedFromResId());

        takePhoto(add, R.id.discoveryAddImageView);
        ((EditText) add.findViewById(R.id.discoveryNameEditText)).setText("Coin");
        ((EditText) add.findViewById(R.id.discoveryDescriptionEditText)).setText("Under the oak");
        // This time and the time after the click bound the stored date.
        long before = System.currentTimeMillis();
        add.findViewById(R.id.discoveryAddButton).performClick();
        assertEquals("Coin added.", ShadowToast.getTextOfLatestToast());
        Discovery stored = db.getAllDiscoveries().get(0);
        assertEquals("Under the oak", stored.getDescription());
        assertEquals(46.5, stored.getLatitude(), 0);
        assertEquals(6.25, stored.getLongitude(), 0);
        assertEquals(420, stored.getAltitude(), 0);
        assertEquals(8, stored.getAccuracy(), 0);
        assertTrue(stored.getDate() >= before && stored.getDate() <= System.currentTimeMillis());
        assertNotNull(stored.getPicture());
        child.pause().stop();
        // Stopping the add screen must leave no location update listener registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        returnTo(display.get(), add);

        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        DiscoveryViewActivity view = startChild(display.get(), DiscoveryViewActivity.class);
        ListView list = view.findViewById(R.id.discoveriesListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coin", text(row, R.id.discoveryNameTextView));
        // The position row prints latitude and longitude with six decimals, then altitude and, in
        // parentheses, accuracy, both in metres.
        assertEquals("46.500000, 6.250000  420 m  (8 m)", text(row, R.id.discoveryPositionTextView));
        assertEquals("Under the oak", text(row, R.id.discoveryDescriptionTextView));
        assertEquals(View.GONE, view.findViewById(R.id.noDiscoveryHintTextView).getVisibility());
        view.onBackPressed();
        returnTo(display.get(), view);
        assertTrue(!display.get().isFinishing());
        // Back from the list returns to the display without finishing it, and the link stays
        // connected throughout.
        assertEquals(AISDeviceHandler.STATE_CONNECTED, handler.getState());
    }

    @Test
    public void selectedMaterialPrefillsTheDiscoveryAndGpsOffStoresZeros() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // GPS is switched off while both location permissions are granted, so the add screen says
        // so and stores no fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A 30 by 30 JPEG gives the material Gold a picture, which the discovery added from it
        // must also hold.
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, picture);
        new MaterialDatabaseHelper(RuntimeEnvironment.getApplication()).addMaterial(new Material(-1, "Gold", picture.toByteArray(), Color.RED, 10f, 5));
        startMain();
        BottomNavigationView bar = main.get().findViewById(R.id.bottom_navigation);
        bar.setSelectedItemId(R.id.action_discoveries);
        DiscoveryViewActivity none = startChild(main.get(), DiscoveryViewActivity.class);
        // With no discoveries stored yet, the list screen shows its hint.
        assertEquals(View.VISIBLE, none.findViewById(R.id.noDiscoveryHintTextView).getVisibility());

        bar.setSelectedItemId(R.id.action_display_materials);
        MaterialViewActivity materials = startChild(main.get(), MaterialViewActivity.class);
        ListView list = materials.findViewById(R.id.materialsListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Tapping the first material selects it, and the add-discovery menu item then opens the
        // add screen with its name filled in.
        shadowOf(materials).clickMenuItem(R.id.action_material_add_discovery);
        DiscoveryAddActivity add = startChild(materials, DiscoveryAddActivity.class);
        assertEquals("Gold", ((EditText) add.findViewById(R.id.discoveryNameEditText)).getText().toString());
        assertEquals("GPS is off: no location will be stored.", text(add.getWindow().getDecorView(), R.id.discoveryLocationTextView));

        add.findViewById(R.id.discoveryAddButton).performClick();
        List<Discovery> stored = db.getAllDiscoveries();
        assertEquals("Gold", stored.get(0).getName());
        assertEquals(0, stored.get(0).getLatitude(), 0);
        assertEquals(0, stored.get(0).getLongitude(), 0);
        assertNotNull(stored.get(0).getPicture());
        // With GPS off, latitude and longitude are stored as 0, and an untouched description is
        // stored as the empty string.
        assertEquals("", stored.get(0).getDescription());
    }
}
