/*
 * Holds one SQLiteOpenHelper over shipbox.db per application context. Pages get free SQL through
 * execute and select, and typed access to the config name/value table. The free-SQL methods turn
 * failures into false or null and keep the message for getLastError, while the config methods
 * report through their return values. onCreate makes the config table when the file is first
 * opened for writing.
 */
package org.welririx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.welririx.db.model.ConfigEntry;

/** The app's local SQLite database: the pages' own tables and the config table. */
public class ShipBoxDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "shipbox.db";
    private static final int DB_VERSION = 1;

    private static ShipBoxDatabase s_instance = null;

    private final Context m_context;
    private String m_lastError = null;

    private ShipBoxDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        m_context = context;
    }

    /**
     * Stores the application context so the helper outlives any activity; a different application
     * context replaces the instance, and synchronized keeps two threads from building two helpers.
     */
    public static synchronized ShipBoxDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (s_instance == null || s_instance.m_context != app) {
            s_instance = new ShipBoxDatabase(app);
        }
        return s_instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when shipbox.db doesn't exist yet; the name primary key allows one row per
        // name.
        db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getLastError() {
        return m_lastError;
    }

    /** Runs one statement; false, with getLastError telling why, when it fails. */
    public boolean execute(String sql) {
        try {
            getWritableDatabase().execSQL(sql);
            return true;
        } catch (RuntimeException e) {
            // The message stays until a later failure overwrites it; a success doesn't clear it.
            m_lastError = e.getMessage();
            return false;
        }
    }

    /** The values of the named columns, in that order, of each row sql yields; null on error. */
    public ArrayList<String[]> select(String sql, String[] columns) {
        try (Cursor cursor = getWritableDatabase().rawQuery(sql, null)) {
            ArrayList<String[]> rows = new ArrayList<String[]>();
            while (cursor.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Each column is looked up by name, and one missing from the result throws,
                    // which makes the whole call return null. For example, sql "SELECT a, b FROM
                    // t" with columns {"b"} gives a one-element array per row.
                    row[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
                }
                rows.add(row);
            }
            return rows;
        } catch (RuntimeException e) {
            m_lastError = e.getMessage();
            return null;
        }
    }

    public ConfigEntry findConfig(String name) {
        try (Cursor cursor = getWritableDatabase().rawQuery("SELECT name, value FROM config WHERE name = ?", new String[] { name })) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ConfigEntry entry = new ConfigEntry();
            entry.setName(cursor.getString(0));
            entry.setValue(cursor.getString(1));
            return entry;
        }
    }

    public boolean insertConfig(ConfigEntry entry) {
        // insert returns -1 on failure, such as a name already present, so an existing name has to
        // go through updateConfig.
        return getWritableDatabase().insert("config", null, toValues(entry)) != -1;
    }

    public boolean updateConfig(ConfigEntry entry) {
        return getWritableDatabase().update("config", toValues(entry), "name = ?", new String[] { entry.getName() }) > 0;
    }

    private static ContentValues toValues(ConfigEntry entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        values.put("value", entry.getValue());
        return values;
    }
}
