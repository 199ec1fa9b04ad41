/*
 * Exposes the SlickDatabase tables as a content provider. Each table name in DB_TABLES is
 * registered as a URI path with its index as match code, and "table/#" with that index plus the
 * table count. Taking match % count recovers the table, and a code at or above the count marks a
 * single-row URI whose id is prepended to the selection. Writes notify observers of the URI and
 * query cursors watch it, so lists reload after changes.
 */
package net.evlaro.android.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

public class SlickProvider extends ContentProvider {

	private static final String TAG = "SlickProvider";
	private static final boolean DEBUG = true;
	
	private SlickDatabase mDatabaseHandler;
	
	private static final ArrayList<HashMap<String, String>> PROJECTION_MAPS;
	private static final UriMatcher uriMatcher;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		PROJECTION_MAPS = new ArrayList<HashMap<String, String>>();
		
		// With seven tables, collection URIs get codes 0 to 6 and item URIs 7 to 13; for example
		// slick_deal/42 matches 9, and 9 % 7 is 2, the slick_deal index.
		for(int ix=0; ix<SlickDatabase.DB_TABLES.length; ix++){
			PROJECTION_MAPS.add(generateProjectionMap(SlickDatabase.DB_SCHEMA[ix]));
			uriMatcher.addURI("net.evlaro.android.provider", SlickDatabase.DB_TABLES[ix], ix);
		}
		
		// item URIs ("table/#") match at an offset of DB_TABLES.length
		for(int ix=0; ix<SlickDatabase.DB_TABLES.length; ix++){
			uriMatcher.addURI("net.evlaro.android.provider", SlickDatabase.DB_TABLES[ix]+"/#", SlickDatabase.DB_TABLES.length + ix);
		}
	}
	
	/**
	 * Maps each column name to the schema row's third entry, which query hands to
	 * SQLiteQueryBuilder as the projection map; every schema row needs at least three entries or
	 * the static initializer throws when the class loads.
	 */
	private static HashMap<String, String> generateProjectionMap(String[][] schema){
		HashMap<String, String> proj = new HashMap<String, String>();
		for(String[] column : schema){
			proj.put(column[0], column[2]);
		}
		return proj;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDatabaseHandler.getWritableDatabase();
		
		int match = uriMatcher.match(uri);
		// An unknown URI yields NO_MATCH (-1); -1 % n is -1, so indexing throws. Item URIs are
		// narrowed to their id, combined with the caller's selection.
		String tableName = SlickDatabase.DB_TABLES[match % SlickDatabase.DB_TABLES.length];
		
		if (match >= SlickDatabase.DB_TABLES.length) {
			// The id goes first in the arguments because _id=? is placed first in the selection.
			// Example: selection "a=?" with args {"x"} on slick_deal/42 becomes "_id=? AND a=?"
			// with {"42","x"}.
			selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
			selection = selection != null && selection.trim().length() > 0 ?  SlickDatabase.COLUMN_ID + "=? AND " + selection : SlickDatabase.COLUMN_ID + "=?";
		}
		
		int changed;
		if(!SQLiteDatabase.class.isInstance(db)){
			changed = db.delete(tableName, selection, selectionArgs);
		} else {
			changed = SQLiteInstrumentation.delete(db, tableName, selection, selectionArgs);
		}
		// Observers are notified only when at least one row was removed.
		if(changed > 0 ){
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return changed;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDatabaseHandler.getWritableDatabase();
		
		int match = uriMatcher.match(uri);
		String tableName = SlickDatabase.DB_TABLES[match % SlickDatabase.DB_TABLES.length];
		
		long new_id;
		if(!SQLiteDatabase.class.isInstance(db)){
			// CONFLICT_REPLACE replaces a row that clashes on a unique or primary key. The
			// returned id is -1 on failure; it is still appended to the URI, but no notification
			// is sent.
			new_id = db.insertWithOnConflict(tableName, "null", values, SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			new_id = SQLiteInstrumentation.insertWithOnConflict(db, tableName, "null", values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		Uri new_uri = ContentUris.withAppendedId(uri, new_id);
		if(new_id >= 0){
			getContext().getContentResolver().notifyChange(new_uri, null);
		}
		return new_uri;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mDatabaseHandler.getWritableDatabase();
		
		int match = uriMatcher.match(uri);
		String tableName = SlickDatabase.DB_TABLES[match % SlickDatabase.DB_TABLES.length];
		
		int count = 0;
		
		// Each row is inserted separately; count includes only rows that got a non-negative id,
		// and a single notification for the base URI follows.
		for(ContentValues value : values){
			long new_id;
			if(!SQLiteDatabase.class.isInstance(db)){
				new_id = db.insertWithOnConflict(tableName, "null", value, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				new_id = SQLiteInstrumentation.insertWithOnConflict(db, tableName, "null", value, SQLiteDatabase.CONFLICT_REPLACE);
			}
			if(new_id >= 0){
				count++;
			}
		}
		if(count > 0){
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
	
	@Override
	public boolean onCreate() {
		mDatabaseHandler = new SlickDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDatabaseHandler.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		int match = uriMatcher.match(uri);
		int ix = match % SlickDatabase.DB_TABLES.length;
		String tableName = SlickDatabase.DB_TABLES[ix];
		// The caller's projection is not passed on: every query returns the table's DB_PROJECTION
		// columns.
		String[] defaultProjection = SlickDatabase.DB_PROJECTION[ix];
		
		qb.setTables(tableName);
		qb.setProjectionMap(PROJECTION_MAPS.get(ix));
		
		if (match >= SlickDatabase.DB_TABLES.length) {
			selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
			qb.appendWhere(SlickDatabase.COLUMN_ID + "=?");
			selection = selection != null && selection.trim().length() > 0 ?  SlickDatabase.COLUMN_ID + "=? AND " + selection : SlickDatabase.COLUMN_ID + "=?";
		}
		
		Cursor c;
		if(!SQLiteDatabase.class.isInstance(db)){
			c = db.query(tableName,
					defaultProjection,
					selection, selectionArgs,
					null, null,
					sortOrder);
		} else {
			c = SQLiteInstrumentation.query(db,
					tableName,
					defaultProjection,
					selection, selectionArgs,
					null, null,
					sortOrder);
		}
		
		// Registers the cursor on this URI so that a later notifyChange for it tells the cursor's
		// observers to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDatabaseHandler.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		int match = uriMatcher.match(uri);
		String tableName = SlickDatabase.DB_TABLES[match % SlickDatabase.DB_TABLES.length];
		
		if (match >= SlickDatabase.DB_TABLES.length) {
			selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
			selection = selection != null && selection.trim().length() > 0 ?  SlickDatabase.COLUMN_ID + "=? AND " + selection : SlickDatabase.COLUMN_ID + "=?";
		}
		
		int changed;
		if(!SQLiteDatabase.class.isInstance(db)){
			changed = db.update(tableName, values, selection, selectionArgs);
		} else {
			changed = SQLiteInstrumentation.update(db, tableName, values, selection, selectionArgs);
		}
		// Unlike delete, this notifies even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return changed;
	}

	/**
	 * Returns a new array with ins first, followed by the caller's arguments; a null args array
	 * yields just {ins}.
	 */
	private String[] insertSelectionArg(String[] args, String ins){
		String[] newArgs;
		if(args == null){
			newArgs = new String[]{ins};
		} else {
			newArgs = new String[args.length+1];
			newArgs[0] = ins;
			System.arraycopy(args, 0, newArgs, 1, args.length);
		}
		return newArgs;
	}
	
}
