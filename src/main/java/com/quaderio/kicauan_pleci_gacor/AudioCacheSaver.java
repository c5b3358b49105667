/*
 * Looks up the cache map registered in AudioCacheService under the requested filename and writes
 * it to that file through AudioCacheMap.save. It then broadcasts the result locally with the
 * filename attached.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a filename with {@link AudioCacheService#registerCache} to
 * that file in the app's files directory, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends ForegroundCacheService {

    static final String BROADCAST_SAVED = "com.quaderio.kicauan_pleci_gacor.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_pleci_gacor.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.quaderio.kicauan_pleci_gacor.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map already registered, for example by AudioCacheLoader, can be saved; with none,
        // nothing is written and ERROR goes out.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
