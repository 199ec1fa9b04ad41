/*
 * Keeps cached network response bytes in one SQLite table, one row per combined key built by
 * combineCacheId. init must run before getDatabase, which otherwise returns null.
 * FastDatabaseUtils builds the table from the name, schema and view arrays, and any version change
 * drops and rebuilds it, discarding cached rows.
 */
package net.evlaro.android.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaderix.fastlibrary.data.FastDatabase;
import com.quaderix.fastlibrary.data.FastDatabaseUtils;

public class CacheDatabase extends FastDatabase {
    public static final String TABLE_CACHE = "cache_entries";
    public static final String CACHE_COMBINED_ID = "cache_combined_id";
    public static final String CACHE_ID = "cache_id";
    public static final String CACHE_SECOND_ID = "cache_second_id";
    public static final String CACHE_TYPE = "cache_type";
    public static final String CACHE_DATA = "cache_data";
    public static final String CACHE_EPOCTIME = "cache_epoc_timestamp";

    private static final String[] DB_TABLES = {TABLE_CACHE};
    private static final String[][][] DB_SCHEMA = {{
            {CACHE_COMBINED_ID, "INTEGER PRIMARY KEY"},
            {CACHE_ID, "INTEGER"},
            {CACHE_SECOND_ID, "INTEGER"},
            {CACHE_TYPE, "INTEGER"},
            {CACHE_DATA, "BLOB"},
            {CACHE_EPOCTIME, "INTEGER"}
    }};
    private static final String[][] DB_VIEWS = {};

    private static final int DB_VERSION = 3;

    private static CacheDatabase database;

    public static void init(Context ctx){
        // The application context is held, so the static instance does not keep an Activity alive.
        database = new CacheDatabase(ctx.getApplicationContext());
    }

    public static CacheDatabase getDatabase() {
        return database;
    }

    private CacheDatabase(Context ctx){
        super(ctx, "cache.db", DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FastDatabaseUtils.createDatabase(db, DB_TABLES, DB_SCHEMA, DB_VIEWS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FastDatabaseUtils.dropAndRecreate(db, DB_TABLES, DB_SCHEMA, DB_VIEWS);
    }

    public static long combineCacheId(int cacheId, int cacheSecondId, byte cacheType){
        // Type fills the top byte and secondId starts at bit 32; cacheId is sign-extended, so a
        // negative value sets every upper bit. Example: type 11, secondId 2, cacheId 5 gives
        // (11<<56)|(2<<32)|5.
        return ((long)cacheType << 56) | ((long)cacheSecondId << 32) | cacheId;
    }
}
