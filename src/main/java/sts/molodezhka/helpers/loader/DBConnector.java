/*
 * Stores tag and value pairs in one SQLite table. openDB must be called before any query, insert
 * or update, since they all use db, and closeDB sets db back to null. Tags are unique, so writing
 * a pair means getRemoteObjectId, then update of that row, or insert when it returns -1. selectAll
 * returns the rows in insertion order.
 */
package sts.molodezhka.helpers.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per tag in a database file that outlives the process, so the stored LastUpdate can be
 * compared with the server's. Callers open the database before use and close it afterwards.
 */
public class DBConnector {

    /**
     * Another name opens a new empty file, leaving the stored rows in the old one.
     */
    private static final String DB_NAME = "loader.db";
    /**
     * onUpgrade is empty, so raising this number alone changes no table.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "remote_objects";
    private static final String COL_ID = "_id";
    private static final String COL_TAG = "tag";
    private static final String COL_VALUE = "value";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DBConnector(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // UNIQUE on the tag makes a second row for the same tag fail;
                // SQLiteDatabase.insert reports that as -1 instead of throwing.
                db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_TAG + " TEXT NOT NULL UNIQUE, " + COL_VALUE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void openDB() {
        // The first call creates the file and runs onCreate, which builds the table.
        db = helper.getWritableDatabase();
    }

    public void closeDB() {
        // After this, db is null, so any query before the next openDB fails with a
        // NullPointerException.
        helper.close();
        db = null;
    }

    /**
     * Returns null when the tag has no row.
     */
    public String getValueByKey(String key) {
        Cursor c = db.query(TABLE, new String[]{COL_VALUE}, COL_TAG + " = ?", new String[]{key},
                null, null, null);
        try {
            // moveToFirst is false when no row matches; the unique tag means at most one does.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the row id of the object's tag, or -1 when there is none.
     */
    public long getRemoteObjectId(RemoteObject remoteObject) {
        Cursor c = db.query(TABLE, new String[]{COL_ID}, COL_TAG + " = ?",
                new String[]{remoteObject.getKey()}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    public long insert(RemoteObject remoteObject) {
        ContentValues cv = new ContentValues();
        cv.put(COL_TAG, remoteObject.getKey());
        cv.put(COL_VALUE, remoteObject.getValue());
        // Gives the new row id, or -1 when the tag already has a row.
        return db.insert(TABLE, null, cv);
    }

    public int update(RemoteObject remoteObject, long rowId) {
        ContentValues cv = new ContentValues();
        cv.put(COL_TAG, remoteObject.getKey());
        cv.put(COL_VALUE, remoteObject.getValue());
        // Returns the number of rows changed: 1, or 0 when no row has that id.
        return db.update(TABLE, cv, COL_ID + " = ?", new String[]{String.valueOf(rowId)});
    }

    public List<RemoteObject> selectAll() {
        List<RemoteObject> result = new ArrayList<RemoteObject>();
        // Ordered by _id, and AUTOINCREMENT never reuses ids, so the list follows insertion order.
        Cursor c = db.query(TABLE, new String[]{COL_TAG, COL_VALUE}, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                // The value column allows NULL, so getValue may return null.
                result.add(new RemoteObject(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
