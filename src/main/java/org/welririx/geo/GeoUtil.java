package org.welririx.geo;

public class GeoUtil {
    private static final double EARTH_RADIUS = 6371000.0; // metres

    /** The box around (latitude, longitude) that holds every point within radius metres: {minLat, minLon, maxLat, maxLon}. */
    public static double[] getBoundingBox(double latitude, double longitude, double radius) {
        double dLat = Math.toDegrees(radius / EARTH_RADIUS);
        double dLon = Math.toDegrees(radius / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
        return new double[] { latitude - dLat, longitude - dLon, latitude + dLat, longitude + dLon };
    }
}
