package com.quaderio.kicauan_pleci_gacor;

/**
 * Whether audio may be cached.
 */
public final class CacheSettings {

    /**
     * Static checks only.
     */
    private CacheSettings() {
    }

    /** The cache lives on external storage, so caching is possible only while it is mounted. */
    public static boolean isCacheEnabled() {
        return DeviceStatus.isStorageAvailable();
    }
}
