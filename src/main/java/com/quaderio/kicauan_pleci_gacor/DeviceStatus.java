package com.quaderio.kicauan_pleci_gacor;

import android.os.Environment;

/**
 * Whether the device can keep and fetch cached audio now.
 */
public final class DeviceStatus {

    private DeviceStatus() {
    }

    /** The cache lives on external storage. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads go to the cache, so they need its storage. */
    public static boolean canDownload() {
        // This is the same answer as isStorageAvailable, reached through CacheSettings. Keep these
        // two from calling each other in a loop.
        return CacheSettings.isCacheEnabled();
    }
}
