package org.welririx.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths {
    /** The removable storage's path, or the primary (built-in) one; null when no such storage is there. */
    public static String getStoragePath(Context context, boolean removable) {
        if (removable) {
            return getRemovableSdPath(context, true);
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The removable storage when one is mounted and preferred, else the primary storage. */
    public static String getStorageRoot(Context context, boolean preferRemovable) {
        String path = preferRemovable ? getStoragePath(context, true) : null;
        return path != null ? path : getStoragePath(context, false);
    }

    /** The path of the removable SD card (only a mounted one when mountedOnly), null when there is none. */
    public static String getRemovableSdPath(Context context, boolean mountedOnly) {
        for (File dir : context.getExternalFilesDirs(null)) { //<volume>/Android/data/<package>/files, one per storage
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && (!mountedOnly || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))) {
                String path = dir.getAbsolutePath();
                return path.substring(0, path.indexOf("/Android/data/"));
            }
        }
        return null;
    }
}
