/*
 * Opens slick.db and builds one table per entry of three index-aligned arrays: DB_TABLES holds the
 * names, DB_SCHEMA the columns and DB_PROJECTION the default query columns, and SlickProvider
 * reads all three. createDbTables turns each schema into a CREATE TABLE statement and
 * deleteDbTables drops each table. Both upgrade and downgrade drop and then recreate, so any
 * version change empties every table. Statements run through SQLiteInstrumentation.
 */
package net.evlaro.android.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import net.evlaro.android.data.SlickAlert;
import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.data.SlickDeal;
import net.evlaro.android.data.SlickForum;
import net.evlaro.android.data.SlickPost;
import net.evlaro.android.data.SlickThread;
import net.evlaro.android.data.SlickWiki;

public class SlickDatabase extends SQLiteOpenHelper {

	private static final String TAG = "SlickDatabase";
	private static final boolean DEBUG = true;
    private static final String DATABASE_NAME = "slick.db";
    private static final int DATABASE_VERSION = 31;

    // column defaults:
    public static final String COLUMN_UPDATE_TIMESTAMP = "update_timestamp";
    public static final String COLUMN_ID = "_id";

    // data types:
    public static final String TYPE_VARCHAR = "VARCHAR";
    public static final String TYPE_REALNUM = "REAL";
    public static final String TYPE_DATETIME = "DATETIME";
    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_UNIQUE_INTEGER = "INTEGER UNIQUE";
    
    /**
     * Each column row holds the name at [0] and the SQL type at [1]; SlickProvider also reads [2],
     * so rows need three entries. The order must match DB_TABLES.
     */
    public static final String[][][] DB_SCHEMA = {
    		SlickForum.SCHEMA_FORUM,
    		SlickThread.SCHEMA_THREAD,
    		SlickDeal.SCHEMA_DEAL,
    		SlickPost.SCHEMA_POST,
    		SlickCategory.SCHEMA_CATEGORY,
    		SlickWiki.SCHEMA_WIKI,
    		SlickAlert.SCHEMA_ALERT
    };

    
    /**
     * A table's index here is also its URI match code in SlickProvider, so reordering changes
     * which table each code opens.
     */
    public static final String[] DB_TABLES = {
    	"slick_forum",
    	"slick_thread",
    	"slick_deal",
    	"slick_post",
    	"slick_category",
    	"slick_wiki",
    	"slick_alert"
    };
    
    public static final String[][] DB_PROJECTION = {
    	SlickForum.PROJECTION_FORUM,
    	SlickThread.PROJECTION_THREAD,
    	SlickDeal.PROJECTION_DEAL,
    	SlickPost.PROJECTION_POST,
    	SlickCategory.PROJECTION_CATEGORY,
    	SlickWiki.PROJECTION_WIKI,
    	SlickAlert.PROJECTION_ALERT
    };

    public SlickDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDbTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteDbTables(db);
        createDbTables(db);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	deleteDbTables(db);
    	
    	createDbTables(db);
    }
    
    private void createDbTables(SQLiteDatabase db){
    	for(int ix=0; ix<DB_SCHEMA.length; ix++){
            String sqlstatement = buildTableSQLStatement(DB_TABLES[ix], DB_SCHEMA[ix]);
            // The parameter is typed SQLiteDatabase, so any non-null db takes the instrumented
            // branch.
            if(!SQLiteDatabase.class.isInstance(db)){
            	db.execSQL(sqlstatement);
			} else {
				SQLiteInstrumentation.execSQL(db, sqlstatement);
			}
    	}    	
    }
    
    /**
     * Example: name "t" with columns {{"_id","INTEGER"},{"title","VARCHAR"}} yields "CREATE TABLE
     * t (_id INTEGER,title VARCHAR);". The closing ");" is appended only after the last column, so
     * an empty column array leaves the statement unclosed.
     */
    private String buildTableSQLStatement(String tableName, String[][] columns){
    	StringBuilder tableBuilder = new StringBuilder();
    	tableBuilder.append("CREATE TABLE ");
    	tableBuilder.append(tableName);
    	tableBuilder.append(" (");

    	for(int ix=0; ix<columns.length; ix++){
    		tableBuilder.append(columns[ix][0]); // column name
    		tableBuilder.append(" ");
    		tableBuilder.append(columns[ix][1]); // type
    		
    		if (ix == columns.length - 1) {
    			tableBuilder.append(");");
    		} else {
    			tableBuilder.append(",");
    		}
    	}
    	
    	if(DEBUG){
    		Log.i(TAG, "Create table: "+tableBuilder.toString());
    	}
    	return tableBuilder.toString();
    }
    
    private void deleteDbTables(SQLiteDatabase db) {
    	for(int ix=0; ix<DB_SCHEMA.length; ix++){
            // IF EXISTS lets the drop pass on a database where a table was never created.
            String sqlstatement = "DROP TABLE IF EXISTS " + DB_TABLES[ix];
            if(!SQLiteDatabase.class.isInstance(db)){
            	db.execSQL(sqlstatement);
			} else {
				SQLiteInstrumentation.execSQL(db, sqlstatement);
    		}
    		if(DEBUG){
    			Log.i(TAG, "Delete table: "+DB_TABLES[ix]);
    		}
    	}
    }
}
