package polis.app.callrecorder.pro.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own call log, one row a recorded call in the SQLite table "calls". */
public class CallLogWriter extends SQLiteOpenHelper {
    public CallLogWriter(Context context) {
        super(context, "calllog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone_number TEXT,"
                + " call_state TEXT, start_time INTEGER, duration INTEGER, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void write(CallLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.name);
        values.put("phone_number", entry.phoneNumber);
        values.put("call_state", entry.callState);
        values.put("start_time", entry.startTime);
        values.put("duration", entry.duration);
        values.put("path", entry.path);
        getWritableDatabase().insert("calls", null, values);
    }

    public CallLogEntry readLast() {
        Cursor cursor = getReadableDatabase().query("calls", null, null, null, null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) return null;
            return new CallLogEntry(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getLong(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(0));
        } finally {
            cursor.close();
        }
    }

    public void delete(CallLogEntry entry) {
        getWritableDatabase().delete("calls", "_id = ?", new String[]{String.valueOf(entry.id)});
    }
}
