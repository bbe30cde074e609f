package org.welririx.utils;

import android.os.Environment;

public class PhotoStorage {
    /** Where photos taken for upload are saved. */
    public static String imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
}
