package com.quaderio.kicauan_pleci_gacor;

/**
 * Something that keeps the state of cached audio items.
 */
public interface CacheStatusListener {

    /** Told of every change to a cached item's state. */
    interface CacheStatusCallback {
        /**
         * Items are keyed by their URI.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
