/*
 * A single SQLite helper whose tables are defined at run time: createTable only builds a CREATE
 * statement, which is passed to executeSql, and insertTable writes a row. Both are static and use
 * the shared instance, so getInstance must have been called first. Reads return every row as an
 * array of strings in column order. onCreate and onUpgrade are empty, so the helper itself creates
 * no table and changes none.
 */
package com.caldedex.user.dbhelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldedex.user.extra.Keys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's local SQLite database (one shared helper): LoadTables builds its tables from column maps and reads the
 * signed-in rider's row back by position.
 */
public class dbhelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "rider.db";
    private static dbhelper instance;
    /**
     * Replaced by whatever context was last passed to getInstance.
     */
    public static Context context;

    private dbhelper(Context context) {
        // onUpgrade is empty, so raising this version does not alter existing tables.
        super(context, DB_NAME, null, Keys.Companion.getDBVERSION());
    }

    public static synchronized dbhelper getInstance(Context ctx) {
        context = ctx;
        if (instance == null) {
            // The application context is kept when available, so the helper does not hold an
            // activity.
            instance = new dbhelper(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Uses the static instance, which is null until getInstance has run.
     */
    public static void executeSql(String sql) {
        instance.getWritableDatabase().execSQL(sql);
    }

    /**
     * For table "user", fields {id: TEXT, name: TEXT} and key "id", this gives "CREATE TABLE IF
     * NOT EXISTS user (id TEXT, name TEXT, PRIMARY KEY (id))"; a null or empty key adds no clause.
     */
    public static String createTable(String table, LinkedHashMap<String, String> fields, String primaryKey) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        String sep = "";
        for (String column : fields.keySet()) {
            sql.append(sep).append(column).append(' ').append(fields.get(column));
            sep = ", ";
        }
        if (primaryKey != null && !primaryKey.isEmpty()) {
            sql.append(", PRIMARY KEY (").append(primaryKey).append(')');
        }
        return sql.append(')').toString();
    }

    /** Inserts the values in column order; a shorter list fills the first columns only. */
    public static void insertTable(String table, LinkedHashMap<String, String> fields, String primaryKey, List<String> values) {
        List<String> columns = new ArrayList<>(fields.keySet());
        // With 3 columns and 2 values this builds INSERT INTO t (a, b) VALUES (?, ?); values
        // beyond the column count are dropped.
        int n = Math.min(columns.size(), values.size());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sql.append(i > 0 ? ", " : "").append(columns.get(i));
            marks.append(i > 0 ? ", ?" : "?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        // Values are bound as arguments in column order.
        instance.getWritableDatabase().execSQL(sql.toString(), values.subList(0, n).toArray());
    }

    /**
     * where names a column that is compared for equality with the bound paraWhere.
     */
    public int getCount(String table, String where, String paraWhere) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where + " = ?",
                new String[]{paraWhere})) {
            // COUNT(*) returns one row; 0 is only a fallback.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public int getCount(String table) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public ArrayList<String[]> getData(String table) {
        return getDatabyqry("SELECT * FROM " + table);
    }

    public ArrayList<String[]> getDatabyqry(String qry) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor c = makeQuery(qry)) {
            while (c.moveToNext()) {
                // Every column is read as a string, and SQL NULL becomes null in the array.
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The caller must close the returned cursor; getDatabyqry does so with try-with-resources.
     */
    public Cursor makeQuery(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }
}
