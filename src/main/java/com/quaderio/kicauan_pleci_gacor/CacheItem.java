package com.quaderio.kicauan_pleci_gacor;

/**
 * One entry of the audio cache: the file it is stored under, whether it has been downloaded and
 * its current state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Name of the file in the cache directory, or empty before a path is assigned. */
    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Same as the constructor: no file name, not downloaded, state NONE, progress 0.
     */
    public static CacheItem createDefault() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so the copy can be changed without touching
     * this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
