/*
 * Stand-in for FastDatabase of the in-house FastLibrary (not served): an SQLite helper with
 * insert and delete of many rows at once.
 */
package com.quaderix.fastlibrary.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class FastDatabase extends SQLiteOpenHelper {

    public FastDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /** Inserts each row in one transaction; returns how many rows went in. */
    public int insertRows(String table, int conflictAlgorithm, ContentValues... rows) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                if (db.insertWithOnConflict(table, null, row, conflictAlgorithm) != -1) added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public int deleteRows(String table, String whereClause, String... whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }
}
