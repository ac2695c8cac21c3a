package com.cytetor.aismtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The materials list, adding and editing with the colour chooser, and the material chance tab.
 */
public class MaterialTest extends AppTestBase {

    /**
     * Built on the same application as the activities, so rows written here are the ones the
     * screens list, and their changes can be read back.
     */
    private final MaterialDatabaseHelper db = new MaterialDatabaseHelper(RuntimeEnvironment.getApplication());
    private final int[] palette = ChooseColorView.GetColorList();

    /**
     * A blank bitmap of the given size, compressed at quality 100; only its dimensions matter, to
     * check the crop.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * A down and an up at the same point make a tap; idle then runs the work the view posted in
     * response, such as showing or closing a dialog.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void listShowsStoredMaterialsAndDeletesAfterAsking() {
        // Gold has a picture and a fractional angle, Iron no picture and a negative angle, so both
        // image branches and the angle format are covered.
        db.addMaterial(new Material(-1, "Gold", jpeg(40, 40), Color.RED, 12.5f, 5));
        db.addMaterial(new Material(-1, "Iron", null, Color.BLUE, -30f, 5));
        pairSensor(293);
        startMain();
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_display_materials);
        MaterialViewActivity materials = startChild(main.get(), MaterialViewActivity.class);

        ListView list = materials.findViewById(R.id.materialsListView);
        View gold = list.getAdapter().getView(0, null, list);
        View iron = list.getAdapter().getView(1, null, list);
        assertEquals("Gold", ((TextView) gold.findViewById(R.id.materialNameTextView)).getText().toString());
        assertEquals("12.5", ((TextView) gold.findViewById(R.id.materialAngleTextView)).getText().toString());
        // Whole angles show without a trailing .0: -30f shows as "-30", while 12.5 stays "12.5".
        assertEquals("-30", ((TextView) iron.findViewById(R.id.materialAngleTextView)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) iron.findViewById(R.id.colorView).getBackground()).getColor());
        assertTrue(((ImageView) gold.findViewById(R.id.materialImageView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // A material without a picture falls back to the ic_action_picture drawable.
        assertEquals(R.drawable.ic_action_picture, shadowOf(((ImageView) iron.findViewById(R.id.materialImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, materials.findViewById(R.id.noMaterialHintTextView).getVisibility());

        // The menu items are private fields; the actions that need a selected row stay hidden
        // until a row is clicked.
        MenuItem delete = ReflectionHelpers.getField(materials, "deleteItem");
        assertFalse(delete.isVisible());
        list.performItemClick(gold, 0, 0);
        assertTrue(delete.isVisible());
        assertTrue(((MenuItem) ReflectionHelpers.getField(materials, "editItem")).isVisible());
        assertTrue(((MenuItem) ReflectionHelpers.getField(materials, "addAsDiscoItem")).isVisible());

        shadowOf(materials).clickMenuItem(R.id.action_material_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer must leave both rows in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, db.getAllMaterials().size());
        shadowOf(materials).clickMenuItem(R.id.action_material_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Gold, the selected row, is gone, and the adapter shrank along with the database.
        assertEquals("Iron", db.getAllMaterials().get(0).getName());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Delete-all clears every row, after which the selection-only items hide again and the
        // empty hint shows.
        shadowOf(materials).clickMenuItem(R.id.action_material_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.getAllMaterials().size());
        assertFalse(delete.isVisible());
        assertEquals(View.VISIBLE, materials.findViewById(R.id.noMaterialHintTextView).getVisibility());
    }

    @Test
    public void addTakesAFreeColourAPhotoCroppedSquareAndTheCallersAngle() {
        db.addMaterial(new Material(-1, "Gold", null, palette[0], 10f, 5));
        // The angle arrives in the "angle" extra and is shown and stored as given.
        MaterialAddActivity add = Robolectric.buildActivity(MaterialAddActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaterialAddActivity.class).putExtra("angle", 45.25f)).setup().get();
        assertEquals("45.25", ((TextView) add.findViewById(R.id.angleTextView)).getText().toString());
        // palette[0] is taken by Gold, so the colour offered first is the next free one,
        // palette[1].
        assertEquals(palette[1], ((ColorDrawable) add.findViewById(R.id.colorView).getBackground()).getColor());

        add.findViewById(R.id.colorView).performClick();
        ChooseColorView chooser = chooser(add);
        // A swatch is a quarter of the chooser's width, and the taps use that size along both
        // axes.
        float swatch = chooser.getWidth() / 4f;
        // The first swatch is palette[0], Gold's colour, so the choice is refused and the dialog
        // stays open.
        tap(chooser, swatch / 2, swatch / 2);
        assertNotNull("a taken colour is refused", add.getFragmentManager().findFragmentByTag("choose_color"));
        // x = 2.5 swatches is the middle of the third column, palette[2], which is free, so the
        // dialog closes and the colour view takes it.
        tap(chooser, swatch * 2.5f, swatch / 2);
        assertNull(add.getFragmentManager().findFragmentByTag("choose_color"));
        assertEquals(palette[2], ((ColorDrawable) add.findViewById(R.id.colorView).getBackground()).getColor());

        takePhoto(add, R.id.pictureImageView);
        ((EditText) add.findViewById(R.id.nameEditText)).setText("Silver");
        add.findViewById(R.id.addButton).performClick();
        assertEquals("Silver added.", ShadowToast.getTextOfLatestToast());
        // Index 1, because Gold was stored first.
        Material stored = db.getAllMaterials().get(1);
        assertEquals(45.25f, stored.getAngle(), 0);
        assertEquals(palette[2], stored.getColor());
        // The stored photo must come out square at 120 by 120 pixels.
        assertEquals(120, BitmapFactory.decodeByteArray(stored.getPicture(), 0, stored.getPicture().length).getWidth());
        assertEquals(120, BitmapFactory.decodeByteArray(stored.getPicture(), 0, stored.getPicture().length).getHeight());
    }

    private ChooseColorView chooser(Activity activity) {
        // Showing a DialogFragment is a pending transaction; running it and idling creates the
        // dialog and its view tree before the search.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("choose_color");
        View content = dialog.getDialog().getWindow().getDecorView();
        return findChooser(content);
    }

    /**
     * Searches depth-first, returning the first ChooseColorView found, or null when the tree holds
     * none.
     */
    private static ChooseColorView findChooser(View view) {
        if (view instanceof ChooseColorView)
            return (ChooseColorView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ChooseColorView found = findChooser(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void editChangesNameColourAndPhoto() {
        db.addMaterial(new Material(-1, "Gold", null, palette[0], 10f, 5));
        // The id the database holds for Gold is what the edit screen receives in its "id" extra.
        int id = db.getAllMaterials().get(0).getId();
        MaterialEditActivity edit = Robolectric.buildActivity(MaterialEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaterialEditActivity.class).putExtra("id", id)).setup().get();
        assertEquals("Gold", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
        // The forbidden colours are exactly Gold's palette[0], the only colour stored.
        assertArrayEquals(new int[]{palette[0]}, edit.GetForbiddenColors());

        // The colour is chosen through the callback, skipping the dialog that the add test already
        // covers.
        edit.OnColorChoosed(palette[3]);
        takePhoto(edit, R.id.pictureImageView);
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("");
        edit.findViewById(R.id.editButton).performClick();
        assertEquals(" edited.", ShadowToast.getTextOfLatestToast());
        Material stored = db.getAllMaterials().get(0);
        assertEquals("", stored.getName());
        assertEquals(palette[3], stored.getColor());
        // Editing leaves the angle at the 10 it was created with.
        assertEquals(10f, stored.getAngle(), 0);
        assertNotNull(stored.getPicture());

        // A record deleted meanwhile leaves nothing to save.
        db.deleteMaterial(stored);
        MaterialEditActivity gone = Robolectric.buildActivity(MaterialEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaterialEditActivity.class).putExtra("id", id)).setup().get();
        // With no row behind the id, pressing edit finishes the screen and writes nothing, so the
        // table stays empty.
        gone.findViewById(R.id.editButton).performClick();
        assertTrue(gone.isFinishing());
        assertEquals(0, db.getAllMaterials().size());
    }

    @Test
    public void nextColourIsBlackOnceThePaletteIsTaken() {
        for (int color : palette)
            db.addMaterial(new Material(-1, "M", null, color, 0, 5));
        // With every palette colour taken, the next colour falls back to Color.BLACK.
        assertEquals(Color.BLACK, db.getNextColor());
        // Rows come back in insertion order, so deleting row 2 frees palette[2], which becomes the
        // next colour.
        db.deleteMaterial(db.getAllMaterials().get(2));
        assertEquals(palette[2], db.getNextColor());
    }

    @Test
    public void chanceTabMarksDeletesAndSelectsAMaterial() throws Exception {
        db.addMaterial(new Material(-1, "Iron", null, Color.BLUE, 60f, 5));
        db.addMaterial(new Material(-1, "Gold", null, Color.RED, -20f, 5));
        pairSensor(293);
        // A target at (0, 500) has length 500 and lies at 90 degrees, the values the tab's
        // amplitude and angle fields must reach.
        sensor.placeTarget(0, 500);
        startMain();
        openDisplay(0);
        ViewPageAdapter tabs = ReflectionHelpers.getField(display.get(), "pagerAdapter");
        MaterialChanceView chance = (MaterialChanceView) tabs.getRegisteredFragment(1).getView().findViewById(R.id.fragmentMaterialChanceView);
        List<MaterialChanceViewElement> columns = ReflectionHelpers.getField(chance, "mMaterials");
        assertEquals("Gold", columns.get(0).getName());
        assertEquals("Iron", columns.get(1).getName());
        waitFor("the current value", () -> (float) ReflectionHelpers.getField(chance, "mAmplitudeValue") == 500f);
        assertEquals(90f, (float) ReflectionHelpers.getField(chance, "mAngleValue"), 0.01f);

        // Column centres: after the 10 px margin, the 140 px global bar and another margin.
        float size = ReflectionHelpers.getField(chance, "mElementSize");
        // Iron is the second column, so Gold's width and one more margin come before its centre.
        float ironX = 10 + 140 + 10 + size + 10 + size / 2;
        tap(chance, ironX, chance.getHeight() - 20);
        assertEquals(columns.get(1).getId(), (int) ReflectionHelpers.getField(chance, "mMarkedElement"));

        // The remove and select centres are read only after this draw, which places the buttons.
        chance.draw(new Canvas(Bitmap.createBitmap(chance.getWidth(), chance.getHeight(), Bitmap.Config.ARGB_8888)));
        // A tap beside the remove button, outside its drawn circle, deletes nothing.
        tap(chance, ReflectionHelpers.getField(chance, "mRemoveItemCenterX"), (float) ReflectionHelpers.getField(chance, "mRemoveItemCenterY") + 100);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Iron is tapped again so that it is the marked column when the select button is hit.
        tap(chance, ironX, chance.getHeight() - 20);
        tap(chance, ReflectionHelpers.getField(chance, "mSelectItemCenterX"), ReflectionHelpers.getField(chance, "mSelectItemCenterY"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Selecting stores the current angle, 90, as Iron's angle; Iron is row 0 because it was
        // stored first.
        assertEquals(90f, db.getAllMaterials().get(0).getAngle(), 0.01f);

        // The signal peaks at the selected material's angle, then falls: the phone vibrates.
        sensor.placeTarget(0, 100);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // waitFor polls until the shadow vibrator reports exactly 500 ms.
        waitFor("a vibration", () -> shadowOf(vibrator).getMilliseconds() == 500);
        // The vector tab's first marker carries the new 90-degree angle as well.
        assertTrue(ReflectionHelpers.<List<VectorAmplitudeViewMarker>>getField(((VectorFragment) tabs.getRegisteredFragment(0)).mView, "mMarkers")
                .get(0).getAngle() == 90f);

        // Iron is still marked, so this remove deletes it once the dialog is confirmed.
        tap(chance, ReflectionHelpers.getField(chance, "mRemoveItemCenterX"), ReflectionHelpers.getField(chance, "mRemoveItemCenterY"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, db.getAllMaterials().size());
        assertEquals(1, columns.size());
        // Deleting also drops Iron's marker from the vector tab, leaving only Gold's.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(((VectorFragment) tabs.getRegisteredFragment(0)).mView, "mMarkers").size());

        // The drawer opens the materials list too.
        ListView drawer = display.get().findViewById(R.id.left_drawer);
        // Position 2 is the drawer entry for the materials list.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        startChild(display.get(), MaterialViewActivity.class);
    }
}
