package com.quaderio.kicauan_pleci_gacor;

import android.app.IntentService;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService that AudioCacheService starts with startForegroundService: on Android 8.0 and
 * higher it must enter the foreground as soon as it starts, and it leaves it when it is done.
 */
abstract class ForegroundCacheService extends IntentService {
    /**
     * startForeground rejects an id of 0.
     */
    private static final int NOTIFICATION_ID = 0x61756469;

    ForegroundCacheService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // After startForegroundService on 8.0 and higher, startForeground must follow soon or the
        // system stops the app. The "audio_cache" channel has to exist by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.ic_menu_save)
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the notification.
            stopForeground(true);
        }
        super.onDestroy();
    }
}
