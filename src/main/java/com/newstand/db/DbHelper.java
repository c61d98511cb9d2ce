/*
 * Owns a SQLite file with a user table and a purchases table whose rows are grouped by kind. open
 * must be called before getUserDetails or replacePurchases, since only open sets the db field they
 * both use. replacePurchases swaps all rows of one kind for the items of a JSON array inside a
 * single transaction.
 */
package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's local database: the signed-in user's row and the purchases synced from the server.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String TABLE_USER = "user_details";
    public static final String TABLE_PURCHASES = "purchases";
    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, "newstand.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table has keys or constraints, so repeated inserts of a user add rows, and
        // getUserDetails reads just one of them.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (user_id TEXT, email TEXT, store_id TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_PURCHASES + " (kind TEXT, item_id TEXT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * Without a signed-in user the details are empty, which the app treats as a guest.
     */
    public UserDetails getUserDetails() {
        // The final argument is the LIMIT, so at most one row is read; the cursor closes when the
        // try block ends, on both the return and the fall-through.
        try (Cursor cursor = db.query(TABLE_USER, new String[]{"user_id", "email", "store_id"}, null, null, null, null, null, "1")) {
            if (cursor.moveToFirst())
                return new UserDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        return new UserDetails("", "", "");
    }

    public void replacePurchases(String kind, JSONArray items) {
        // Delete and inserts commit together: if anything throws before setTransactionSuccessful,
        // endTransaction rolls back and the previous rows of that kind remain.
        db.beginTransaction();
        try {
            // Only rows of the given kind are removed, so syncing issues leaves subscriptions
            // alone; an empty array leaves that kind with no rows.
            db.delete(TABLE_PURCHASES, "kind = ?", new String[]{kind});
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                // optString yields an empty string for a missing key, so an item without id or
                // name is still stored.
                values.put("item_id", item.optString("id"));
                values.put("name", item.optString("name"));
                db.insert(TABLE_PURCHASES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
