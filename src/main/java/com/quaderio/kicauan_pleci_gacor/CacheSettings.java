package com.quaderio.kicauan_pleci_gacor;

import android.os.Environment;

/**
 * Whether audio may be cached.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache lives on external storage, so caching is possible only while it is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
