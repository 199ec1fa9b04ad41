/*
 * Stand-in for FastDatabaseUtils of the in-house FastLibrary (not served): makes tables from a
 * schema of {column, type} pairs per table and views from {name, select} pairs.
 */
package com.quaderix.fastlibrary.data;

import android.database.sqlite.SQLiteDatabase;

public class FastDatabaseUtils {

    public static void createDatabase(SQLiteDatabase db, String[] tables, String[][][] schema, String[][] views) {
        for (int t = 0; t < tables.length; t++) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tables[t]).append(" (");
            for (int c = 0; c < schema[t].length; c++) {
                if (c > 0) sql.append(", ");
                sql.append(schema[t][c][0]).append(' ').append(schema[t][c][1]);
            }
            db.execSQL(sql.append(')').toString());
        }
        for (String[] view : views) db.execSQL("CREATE VIEW IF NOT EXISTS " + view[0] + " AS " + view[1]);
    }

    public static void dropAndRecreate(SQLiteDatabase db, String[] tables, String[][][] schema, String[][] views) {
        for (String[] view : views) db.execSQL("DROP VIEW IF EXISTS " + view[0]);
        for (String table : tables) db.execSQL("DROP TABLE IF EXISTS " + table);
        createDatabase(db, tables, schema, views);
    }
}
