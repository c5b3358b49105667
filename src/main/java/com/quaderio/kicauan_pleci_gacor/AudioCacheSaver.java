package com.quaderio.kicauan_pleci_gacor;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a filename with {@link AudioCacheService#registerCache} to
 * that file in the app's files directory, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.quaderio.kicauan_pleci_gacor.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.quaderio.kicauan_pleci_gacor.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.quaderio.kicauan_pleci_gacor.extra.FILENAME";

    private static final int NOTIFICATION_ID = 0x61756469;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /** Services started with startForegroundService must enter the foreground on Android 8.0 and higher. */
    static void enterForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.ic_menu_save)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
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
