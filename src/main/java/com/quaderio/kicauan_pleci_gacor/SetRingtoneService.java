/*
 * Makes a bundled or web track a system sound, one intent at a time on the IntentService worker
 * thread. onHandleIntent reads the track, its asset folder and the sound type, then calls
 * setSound. setSound picks the shared directory and media-store flag for that type, copies the
 * bytes through open and copy, registers the file with the media store and sets it as the default.
 * A missing track, or an IOException or RuntimeException anywhere on that path, ends in an ERROR
 * local broadcast instead of RINGTONE_SET.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to shared
 * storage, registers it with the media store as that kind of sound and sets it as the default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.quaderio.kicauan_pleci_gacor.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "ERROR";

    public SetRingtoneService() {
        // The name given to the superclass labels its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the sound becomes the ringtone, and any type other than notification
        // or alarm also takes the ringtone branch in setSound.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            // A missing track short-circuits to false, so setSound is never called with null.
            done = item != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A listener's filter must list CATEGORY_DEFAULT, because every category on an intent has
        // to appear in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
        }
        // The last path segment becomes the file name: a uri of "birds/pleci.mp3" gives
        // "pleci.mp3", and a uri with no slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        // An empty title falls back to that file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(flag, true);
        Uri uri;
        // From Android 10 on, the media store creates the entry first and the app writes into it.
        // Earlier versions write the file first and register its path afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage belongs to the media store: it makes the file, the app writes it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING = 1 keeps the entry hidden from other apps while its bytes are written.
            // It is cleared only once the copy succeeds.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return false;
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException ex) {
                // On a failed copy the half-made entry is removed and the exception is rethrown,
                // so onHandleIntent reports ERROR.
                getContentResolver().delete(uri, null, null);
                throw ex;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            } catch (IOException ex) {
                // A partly written file is deleted before the error moves on.
                target.delete();
                throw ex;
            }
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // getContentUriForPath picks the media table for this path, and the DATA column ties
            // the new row to the file just written.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) return false;
        }
        // This runs only after the copy and registration succeed. A RuntimeException thrown here,
        // for example when the app may not change system settings, is caught in onHandleIntent and
        // reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // A web track is streamed straight from its URL. Any other track is read from the app's
        // assets.
        if (item.hasWebUri()) {
            return new URL(item.uri).openStream();
        }
        // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3". A null or empty
        // folder gives just "a.mp3".
        return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
    }

    private static String mimeType(String name) {
        // The suffix check ignores case, so "Call.OGG" gives audio/ogg. Any name not ending in
        // .ogg or .wav is labelled audio/mpeg.
        String lower = name.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/x-wav";
        return "audio/mpeg";
    }
}
