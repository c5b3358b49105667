/*
 * Handles one load request at a time on the IntentService worker thread. It reads the named cache
 * file into a new map and registers that map in AudioCacheService under the same filename. It then
 * announces the outcome on the local broadcast manager, so screens waiting for the cache can
 * react.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory, registers the map with
 * {@link AudioCacheService#registerCache} and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.quaderio.kicauan_pleci_gacor.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.quaderio.kicauan_pleci_gacor.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_pleci_gacor.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.quaderio.kicauan_pleci_gacor.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.quaderio.kicauan_pleci_gacor.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing or empty filename is answered with ERROR without touching storage.
        if (filename == null || filename.length() == 0) {
            action = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException ex) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException ex) {
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge-and-delete flag is only passed through from the request; the receiver of the
        // broadcast decides what it means.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
