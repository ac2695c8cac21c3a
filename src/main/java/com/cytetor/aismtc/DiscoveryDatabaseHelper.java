/*
 * Keeps Discovery objects in the discovery table of discovery_data.db. addDiscovery writes every
 * field except the id, which SQLite assigns, and getAllDiscoveries reads each row back into a
 * Discovery that carries the assigned id. Columns are looked up by name when reading, so their
 * order in the table does not matter.
 */
package com.cytetor.aismtc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores discoveries in one SQLite table. Every method opens the database and closes it before
 * returning.
 */
public class DiscoveryDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLite call onUpgrade on existing installs, which drops the table with
     * every stored discovery and creates it empty.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "discovery_data.db";

    DiscoveryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the keys used in addDiscovery and getAllDiscoveries.
        db.execSQL("CREATE TABLE discovery ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "picture BLOB,"
                + "date INTEGER,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "altitude REAL,"
                + "accuracy REAL,"
                + "description TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS discovery");
        onCreate(db);
    }

    // Add a discovery; its id is given by the database.
    public void addDiscovery(Discovery discovery) {
        ContentValues values = new ContentValues();
        values.put("name", discovery.getName());
        // A null picture is stored as SQL NULL.
        values.put("picture", discovery.getPicture());
        values.put("date", discovery.getDate());
        values.put("latitude", discovery.getLatitude());
        values.put("longitude", discovery.getLongitude());
        values.put("altitude", discovery.getAltitude());
        values.put("accuracy", discovery.getAccuracy());
        values.put("description", discovery.getDescription());

        SQLiteDatabase db = this.getWritableDatabase();
        // The id of the Discovery is never put, so the -1 used before storage does not reach the
        // table; the second argument only matters for an empty value set.
        db.insert("discovery", "name", values);
        db.close();
    }

    // Get all discoveries, in the order they were stored.
    public List<Discovery> getAllDiscoveries() {
        List<Discovery> data = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM discovery", null);

        // An empty table skips the loop and returns an empty list.
        if(cursor.moveToFirst()) {
            do {
                // Position fields saved as 0 come back as 0, so a missing fix survives the round
                // trip.
                data.add(new Discovery(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getBlob(cursor.getColumnIndex("picture")),
                        cursor.getLong(cursor.getColumnIndex("date")),
                        cursor.getDouble(cursor.getColumnIndex("latitude")),
                        cursor.getDouble(cursor.getColumnIndex("longitude")),
                        cursor.getDouble(cursor.getColumnIndex("altitude")),
                        cursor.getDouble(cursor.getColumnIndex("accuracy")),
                        cursor.getString(cursor.getColumnIndex("description"))));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return data;
    }
}
