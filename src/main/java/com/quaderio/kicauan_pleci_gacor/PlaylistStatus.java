package com.quaderio.kicauan_pleci_gacor;

/**
 * What a playlist manager last did; the names are stored in preferences.
 */
public enum PlaylistStatus {
    /**
     * The names are stored, so renaming or removing a constant breaks values that were saved
     * earlier.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
