/*
 * Opens a navi.db file read only and turns its rows into model objects. open builds the path and
 * returns null instead of throwing, queryInArea selects navi_point rows inside a
 * longitude/latitude box, and queryVersion reads navi_version. Query errors are logged and give
 * null, so null means failure while an empty list means no points. The handle is held for the
 * object's life until close is called.
 */
package org.welririx.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.welririx.database.model.NaviPoint;
import org.welririx.database.model.NaviVersion;

/** navi.db, the downloaded file of monitored points, read only. */
public class NaviDatabase {
    private static final String TAG = "SHIPBOX.NaviDatabase";

    /** The schema of navi.db, statements split by ';': whoever builds a navi.db creates it from this. */
    public static final String SCHEMA = "CREATE TABLE navi_point (id INTEGER PRIMARY KEY, longitude REAL NOT NULL,"
            + " latitude REAL NOT NULL, title TEXT, type INTEGER);"
            + "CREATE TABLE navi_version (version TEXT NOT NULL)";

    private final SQLiteDatabase m_db;

    private NaviDatabase(SQLiteDatabase db) {
        m_db = db;
    }

    /** Opens rootPath/db/fileName; null when it can't. */
    public static NaviDatabase open(Context context, String fileName, String rootPath) {
        // For example, rootPath "/data/x" and fileName "navi.db" give /data/x/db/navi.db.
        File file = new File(rootPath + File.separator + "db", fileName);
        try {
            return new NaviDatabase(SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY));
        } catch (RuntimeException e) {
            Log.e(TAG, "open: can't open " + file, e);
            return null;
        }
    }

    /** The points inside the area; null on error. */
    public List<NaviPoint> queryInArea(double minLongitude, double maxLongitude, double minLatitude, double maxLatitude) {
        // The values are bound as text, and SQLite compares them as numbers against the REAL
        // columns. BETWEEN includes both ends, and a minimum above its maximum matches nothing,
        // which yields an empty list.
        String[] args = { String.valueOf(minLongitude), String.valueOf(maxLongitude), String.valueOf(minLatitude), String.valueOf(maxLatitude) };
        try (Cursor cursor = m_db.rawQuery("SELECT id, longitude, latitude, title, type FROM navi_point"
                + " WHERE longitude BETWEEN ? AND ? AND latitude BETWEEN ? AND ?", args)) {
            List<NaviPoint> points = new ArrayList<NaviPoint>();
            while (cursor.moveToNext()) {
                // The column indexes follow the SELECT list; a NULL title gives null.
                points.add(new NaviPoint(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getString(3), cursor.getInt(4)));
            }
            return points;
        } catch (RuntimeException e) {
            Log.e(TAG, "queryInArea failed.", e);
            return null;
        }
    }

    /** The data's version; null when navi.db holds none. */
    public NaviVersion queryVersion() {
        try (Cursor cursor = m_db.rawQuery("SELECT version FROM navi_version", null)) {
            // Only the first row counts, and an empty table gives null just as an error does.
            return cursor.moveToFirst() ? new NaviVersion(cursor.getString(0)) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "queryVersion failed.", e);
            return null;
        }
    }

    public void close() {
        m_db.close();
    }
}
