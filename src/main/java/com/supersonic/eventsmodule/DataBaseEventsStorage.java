/*
 * Stores events in a single SQLite table, one row per event, each tagged with a type string so
 * several ad units share the table. saveEvents writes a batch in one transaction, and loadEvents
 * reads one type back in time order. getLatestEventTimestamp together with clearEvents lets a
 * caller delete exactly the rows up to a given time. Each public method is synchronized on the
 * helper, so calls from different threads run one at a time.
 */
package com.supersonic.eventsmodule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps events in SQLite by type ("IS", "RV") until they are sent.
 */
public class DataBaseEventsStorage extends SQLiteOpenHelper {
    private static final String TABLE = "events";

    public DataBaseEventsStorage(Context context, String dbName, int version) {
        // The null is the cursor factory, so the default cursors are used.
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so it grows with insertion order and breaks ties between events of
        // the same millisecond; data holds the additional data as JSON text.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "eventid INTEGER, timestamp INTEGER, type TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, with all unsent events, before recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void saveEvents(List<EventData> events, String type) {
        SQLiteDatabase db = getWritableDatabase();
        // The batch is committed once, at setTransactionSuccessful; an exception thrown before it
        // makes endTransaction roll back every insert of the batch.
        db.beginTransaction();
        try {
            for (EventData event : events) {
                ContentValues values = new ContentValues();
                values.put("eventid", event.getEventId());
                values.put("timestamp", event.getTimeStamp());
                values.put("type", type);
                values.put("data", event.getAdditionalData());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The type's events, oldest first.
     */
    public synchronized ArrayList<EventData> loadEvents(String type) {
        ArrayList<EventData> events = new ArrayList<EventData>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"eventid", "timestamp", "data"},
                "type = ?", new String[]{type}, null, null, "timestamp, _id");
        try {
            while (cursor.moveToNext()) {
                events.add(new EventData(cursor.getInt(0), cursor.getLong(1), new JSONObject(cursor.getString(2))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * The newest stored time of the type, 0 when none is stored.
     */
    public synchronized long getLatestEventTimestamp(String type) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(timestamp) FROM " + TABLE + " WHERE type = ?",
                new String[]{type});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the type's events made up to and including the given time.
     */
    public synchronized void clearEvents(String type, long timestamp) {
        // The time is bound as text, and SQLite compares it as a number against the INTEGER
        // column: with events at 100, 200 and 300, clearing at 200 leaves only 300.
        getWritableDatabase().delete(TABLE, "type = ? AND timestamp <= ?",
                new String[]{type, String.valueOf(timestamp)});
    }
}
