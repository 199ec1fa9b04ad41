/*
 * Stores one network response in the cache table on a fresh background thread, then deletes stale
 * rows. It depends on CacheDatabase.init having run, since run reads the static instance.
 */
package net.evlaro.android.request;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;

public class CacheRunnable implements Runnable {
    private static final long TWO_WEEKS = DateUtils.DAY_IN_MILLIS * 14;

    private NetworkResponse response;
    private int id, secondId;
    private byte type;

    public CacheRunnable(NetworkResponse response, int id, int secondId, byte type){
        this.response = response;
        this.id = id;
        this.secondId = secondId;
        this.type = type;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        // The combined id is the primary key, so with CONFLICT_REPLACE a later response for the
        // same id, secondId and type overwrites the earlier row.
        values.put(CacheDatabase.CACHE_COMBINED_ID, CacheDatabase.combineCacheId(id, secondId, type));
        values.put(CacheDatabase.CACHE_ID, id);
        values.put(CacheDatabase.CACHE_SECOND_ID, secondId);
        values.put(CacheDatabase.CACHE_TYPE, type);
        values.put(CacheDatabase.CACHE_DATA, response.data);
        values.put(CacheDatabase.CACHE_EPOCTIME, System.currentTimeMillis());

        int added = CacheDatabase.getDatabase().insertRows(CacheDatabase.TABLE_CACHE, SQLiteDatabase.CONFLICT_REPLACE, values);

        // Keeps only rows stamped between two weeks ago and one minute ahead, so rows timestamped
        // further in the future, such as after a clock change, are also removed.
        int cleared = CacheDatabase.getDatabase().deleteRows(CacheDatabase.TABLE_CACHE, CacheDatabase.CACHE_EPOCTIME+" NOT BETWEEN ? AND ?"
                , Long.toString(System.currentTimeMillis() - TWO_WEEKS), Long.toString(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS));
        Log.d("Cache", "Added "+added+" Cleared "+cleared);
    }

    public static void cacheResponse(NetworkResponse response, int id, int secondId, byte type){
        new Thread(new CacheRunnable(response, id, secondId, type)).start();
    }
}
