/*
 * Stores materials in one SQLite table and converts rows to and from Material objects. Each public
 * method opens a writable database, runs one statement or query and closes it before returning, so
 * no connection is held between calls. getNextColor builds on getAllMaterials: it walks the
 * palette from ChooseColorView in order and returns the first color no stored row uses, or black
 * when every palette color is taken. A version change drops the table and recreates it.
 */
package com.cytetor.aismtc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class MaterialDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs, which drops the table and so loses every
     * stored material.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "material_data.db";

    MaterialDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create table in the database
        db.execSQL("CREATE TABLE material ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "picture BLOB,"
                + "color INTEGER,"
                + "angle REAL,"
                + "precision REAL"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delete table
        db.execSQL("DROP TABLE IF EXISTS material");

        // Create tables
        onCreate(db);
    }

    // Add a material
    public void addMaterial(Material material) {
        // Create the container
        ContentValues values = new ContentValues();
        values.put("name", material.getName());
        values.put("picture", material.getPicture());
        values.put("color", material.getColor());
        values.put("angle", material.getAngle());
        values.put("precision", material.getPrecision());

        // Store the elements
        SQLiteDatabase db = this.getWritableDatabase();
        // The second argument names the column SQLite sets to NULL if values were empty; the
        // table's _id comes from AUTOINCREMENT, not from the Material.
        db.insert("material", "name", values);
        db.close();
    }

    // Update a material
    public void updateMaterial(Material material) {
        // Create the container
        ContentValues values = new ContentValues();
        values.put("name", material.getName());
        values.put("picture", material.getPicture());
        values.put("color", material.getColor());
        values.put("angle", material.getAngle());
        values.put("precision", material.getPrecision());

        // Store the elements
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows are matched by id only, and the id is not among the written values, so the key
        // never changes; an id with no row updates nothing.
        db.update("material", values, "_id=?", new String[] { String.valueOf(material.getId()) });
        db.close();
    }

    // Delete a material
    public void deleteMaterial(Material material) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("material", "_id=?", new String[] { String.valueOf(material.getId()) });
        db.close();
    }

    // Delete all materials
    public void deleteAllMaterials() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; with AUTOINCREMENT, later inserts keep counting
        // up instead of reusing old ids.
        db.delete("material", null, null);
        db.close();
    }

    // Get all elements
    public List<Material> getAllMaterials() {
        List<Material> data = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM material", null);

        // On an empty table moveToFirst returns false, so an empty list is returned without
        // reading any row.
        if(cursor.moveToFirst()) {
            do {
                Material material = new Material();
                material.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                material.setName(cursor.getString(cursor.getColumnIndex("name")));
                material.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
                material.setColor(cursor.getInt(cursor.getColumnIndex("color")));
                material.setAngle(cursor.getFloat(cursor.getColumnIndex("angle")));
                material.setPrecision(cursor.getFloat(cursor.getColumnIndex("precision")));
                data.add(material);
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return data;
    }

    // This function determine the first unused color
    public int getNextColor() {
        List<Material> materials = getAllMaterials();
        int[] availableColors = ChooseColorView.GetColorList();

        int size = materials.size();
        for (int availableColor : availableColors) {
            int i;
            // Each palette color is checked against every stored color, so P colors and N
            // materials cost up to P times N comparisons.
            for (i = 0; i < size; i++) {
                if (availableColor == materials.get(i).getColor())
                    break;
            }
            // The loop reaching size means no material uses this color; for example, with palette
            // {A, B, C} and stored {A, C}, A stops at i = 0 while B runs to 2 and is returned.
            if (i >= size) {
                return availableColor;
            }
        }

        // Case material is not found
        return Color.BLACK;
    }
}
