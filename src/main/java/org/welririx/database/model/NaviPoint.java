/*
 * Holds one navi_point row as NaviDatabase.queryInArea reads it: id, longitude, latitude, title
 * and type. These are fixed at construction, since there are no setters.
 */
package org.welririx.database.model;

/** A monitored point of navi.db. */
public class NaviPoint {
    private int id;
    private double longitude;
    private double latitude;
    private String title;
    /**
     * Read from a column that may be NULL, which Cursor.getInt gives as 0.
     */
    private int type;

    public NaviPoint(int id, double longitude, double latitude, String title, int type) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.title = title;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
