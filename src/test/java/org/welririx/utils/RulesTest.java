/*
 * Robolectric checks of three helpers. The bounding box must hold points within 500 m and exclude
 * points just beyond on both axes. A picked content URI must resolve to a real file with the
 * registered bytes. Opening navi.db from a folder that does not exist must give null.
 */
package org.welririx.utils;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welririx.database.NaviDatabase;
import org.welririx.geo.GeoUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the jobs: the navi alarm's search area, the picked photo's file, navi.db missing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Reads the box as minimum latitude, minimum longitude, maximum latitude, maximum longitude.
     * Points on the edges count as inside.
     */
    private static boolean inside(double[] box, double lat, double lon) {
        return lat >= box[0] && lon >= box[1] && lat <= box[2] && lon <= box[3];
    }

    @Test
    public void boundingBoxHoldsPointsWithinTheRadiusOnly() {
        // One degree of latitude on a 6 371 km sphere: π × 6 371 000 / 180 ≈ 111 195 m.
        double metresPerDegree = Math.PI * 6371000.0 / 180;
        double[] box = GeoUtil.getBoundingBox(60.0, 10.0, 500);
        assertTrue(inside(box, 60.0 + 490 / metresPerDegree, 10.0));
        assertFalse(inside(box, 60.0 + 510 / metresPerDegree, 10.0));
        // At 60° a degree of longitude is half as long. So 490 m west is 490 / 55 597.5 ≈ 0.0088
        // degrees, and 510 m falls outside.
        assertTrue(inside(box, 60.0, 10.0 - 490 / (metresPerDegree * 0.5)));  // cos 60° = 0.5
        assertFalse(inside(box, 60.0, 10.0 - 510 / (metresPerDegree * 0.5)));
    }

    @Test
    public void aPickedContentUriResolvesToAFileWithItsBytes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // The shadow resolver serves these three bytes for the URI. The resolved path must hold
        // exactly these bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        String path = UriFileResolver.getPath(app, uri);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aMissingNaviDbDoesNotOpen() {
        assertNull(NaviDatabase.open(RuntimeEnvironment.getApplication(), "navi.db", "/nonexistent"));
    }
}
