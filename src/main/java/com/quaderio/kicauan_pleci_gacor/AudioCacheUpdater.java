/*
 * Handles only SET_DOWNLOADED requests. It takes the map registered for the filename, else loads
 * it from the file, else starts an empty one. It then records the downloaded file's path and state
 * for the URI, saves the file and broadcasts the result. All the request's extras are copied back,
 * so the receiver can tell which request it was.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks an item as downloaded in a cache file other than the current one, and saves that file.
 * Answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends ForegroundCacheService {

    static final String ACTION_SET_DOWNLOADED = "com.quaderio.kicauan_pleci_gacor.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.quaderio.kicauan_pleci_gacor.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_pleci_gacor.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quaderio.kicauan_pleci_gacor.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.quaderio.kicauan_pleci_gacor.extra.KEY";
    static final String EXTRA_PATH = "com.quaderio.kicauan_pleci_gacor.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // An empty filename, or a missing key or path, skips all work and answers ERROR.
        if (filename != null && filename.length() > 0 && uri != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException ex) {
                        // A cache file that does not exist yet is not an error: a new map is made,
                        // and the save below creates the file.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Each of these three calls goes through the map's update, so each one reports to
                // a registered map's status callback; the state is set last, so the final report
                // carries DOWNLOADED.
                cache.setPath(uri, path);
                cache.setDownloaded(uri, true);
                cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including the filename, key and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
