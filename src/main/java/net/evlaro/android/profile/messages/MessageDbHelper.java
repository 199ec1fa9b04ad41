package net.evlaro.android.profile.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import net.evlaro.android.model.Message;

/**
 * Keeps the private messages the user has read on the device (one row a message, the message as
 * JSON), so a message shows again without the server.
 */
public class MessageDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "messages.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "messages";

    private static MessageDbHelper instance;
    private final Gson gson = new Gson();

    public static synchronized MessageDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private MessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (pmid INTEGER PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** The stored message with this pmid, or null. */
    public Message getMessage(long pmid) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"json"}, "pmid = ?",
                new String[]{String.valueOf(pmid)}, null, null, null);
        try {
            return cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), Message.class) : null;
        } finally {
            cursor.close();
        }
    }

    /** Stores the message, replacing an earlier copy with the same pmid. */
    public void updateMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("pmid", message.getPmid());
        values.put("json", gson.toJson(message));
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
