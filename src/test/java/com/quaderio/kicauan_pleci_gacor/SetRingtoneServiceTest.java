/*
 * Tests SetRingtoneService. For each ringtone type, the bundled track must be copied into the
 * media store, with the same bytes in that type's folder, and become the default for that type. A
 * missing asset must instead produce the error broadcast and leave the default unset. setUp marks
 * external storage as mounted and registers a recorder for the two outcome broadcasts. Each
 * setSound call starts the service with one intent and polls the recorder for its answer.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BroadcastRecorder recorder;
    private ServiceController<SetRingtoneService> controller;

    @Before
    public void setUp() {
        // Storage is marked mounted before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the success and error broadcasts are recorded; tearDown unregisters the recorder.
        recorder = new BroadcastRecorder(app, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        // controller stays null when a test never calls setSound.
        if (controller != null) controller.destroy();
        recorder.unregister(app);
    }

    /** Starts the service as the screens do and returns its answer. */
    private String setSound(String file, int type) {
        AudioItem item = new AudioItem(file, "Long Trill", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, Playlist.AUDIO_FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // buildService with the intent, then create and startCommand, delivers that intent as
        // start id 1.
        controller = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        recorder.received.clear();
        // Polls up to 1000 times for the first broadcast, then returns that broadcast's action.
        for (int i = 0; i < 1000 && recorder.received.isEmpty(); i++) recorder.pause(10);
        return recorder.actions().get(0);
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws Exception {
        // types and folders are matched by index: a ringtone goes to Ringtones, a notification to
        // Notifications, an alarm to Alarms.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound("trill.ogg", types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(uri);
            // The default must point at a media store entry rather than the asset.
            assertTrue(uri.toString().startsWith("content://media/"));
            try (InputStream copy = app.getContentResolver().openInputStream(uri);
                 InputStream original = app.getAssets().open("audio/trill.ogg")) {
                // The copy must match the asset byte for byte.
                assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
            }
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                // RELATIVE_PATH carries a trailing slash; for example, "Ringtones/" for the
                // ringtone type.
                assertEquals(folders[i] + "/", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            }
        }
        // Ringtone and alarm defaults differ, so each type got its own media entry.
        assertFalse(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                .equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void aMissingFileIsAnErrorAndChangesNoDefault() {
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound("missing.ogg", RingtoneManager.TYPE_ALARM));
        // Nothing set an alarm default in this test, so it stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
