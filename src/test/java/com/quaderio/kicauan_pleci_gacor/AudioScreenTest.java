/*
 * Shared Robolectric tests for the two audio screens: each concrete subclass names its activity
 * class, title and three track titles, and checks the second track's info dialog, and every test
 * here then runs against that screen. setUp builds a fresh ScreenDriver per test and tearDown
 * finishes it. Tests act through the driver (row taps, clicks, menus, context menus, restarts) and
 * check the views, toasts, dialogs and started intents, and the service's state through
 * screen.audio. Work spread over the main looper, AsyncTask executors and other threads is drained
 * with screen.settle(), the looper's clock or real-time polling.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** What both audio screens offer, run through each screen's own code. */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    /**
     * Rebuilt for every test in setUp, so no playback, mode or dialog state carries from one test
     * to the next through this field.
     */
    ScreenDriver<?> screen;

    /**
     * The activity class handed to ScreenDriver; its simple name also builds the playlist
     * manager's preference file name below.
     */
    abstract Class<? extends Activity> screenType();

    abstract String title();

    /** The titles of the screen's three tracks. */
    abstract String[] tracks();

    /** Checks the info dialog of the second track, whose tags are read from its file. */
    abstract void checkTrackInfo(Dialog info);

    /**
     * The screen opens before each test body, so each test starts with the activity already
     * showing.
     */
    @Before
    public void setUp() {
        screen = new ScreenDriver<>(screenType());
    }

    @After
    public void tearDown() {
        // Ends the screen opened in setUp, including after a failed assertion.
        screen.finish();
    }

    @Test
    public void opensWithItsTitleTracksAndIdleControls() {
        assertEquals(title(), screen.activity().getTitle().toString());
        // The list must hold exactly three rows, the same count as tracks().
        assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.activity().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(tracks()[1], ((android.widget.TextView) screen.row(1).findViewById(R.id.title_text)).getText().toString());
        // Before anything plays, the header shows the "No track" placeholder and both times read
        // 0:00.
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals("0:00", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
    }

    @Test
    public void tappingARowPlaysIt() {
        // A tap on the second row starts playback in the service and moves the header, total time,
        // play/pause buttons and row highlight to that track.
        screen.tapRow(1);
        assertTrue(screen.audio.isPlaying());
        assertEquals(tracks()[1], screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        assertTrue(screen.row(1).isActivated());
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        assertTrue(screen.visible(R.id.play));
        // The clock moves half a second twice. The visibility of the current time is read between
        // the steps and compared after the second, so a paused screen that never toggled it would
        // fail.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        boolean shownBefore = screen.visible(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("the time blinks while paused", shownBefore != screen.visible(R.id.time_current));

        screen.click(R.id.play);
        assertTrue(screen.audio.isPlaying());
        // Resuming shows the time again, whatever point of the toggle the pause had reached.
        assertTrue(screen.visible(R.id.time_current));
        // Next and previous start from the first track, so they land on the second title and then
        // back on the first.
        screen.click(R.id.next);
        assertEquals(tracks()[1], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(tracks()[0], screen.text(R.id.track_title));

        SeekBar seekBar = screen.activity().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 1500 ms would. settle()
        // lets the seek reach the service and the new position come back. 1500 ms shows as "0:01",
        // so the display drops the partial second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        screen.settle();
        assertTrue(screen.audio.getPosition() >= 1500);
        assertEquals("0:01", screen.text(R.id.time_current));

        // Stopping from the options menu leaves an empty title, not the "No track" shown before
        // any playback.
        screen.menu(R.id.stop);
        assertTrue(screen.audio.isStopped());
        assertEquals("", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndSurviveARestart() {
        // The shuffle click shows its toast. Repeat then cycles: the first click repeats one track
        // (with the repeat-one icon) and the second repeats all tracks.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = screen.activity().findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The menu choices override the taps above. They are the values that must come back after
        // the restart.
        screen.menu(R.id.shuffle_mode_off);
        screen.menu(R.id.repeat_mode_single);

        screen.restart();
        // The shadow's menu is re-prepared so its checked items reflect the modes the new activity
        // loaded, not the ones set before the restart.
        Menu menu = shadowOf(screen.activity()).getOptionsMenu();
        screen.activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Tapping a row hands the stored modes to the service, where they appear as SEQUENTIAL and
        // ONE_TRACK.
        screen.tapRow(2);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio.getShuffleMode());
    }

    /**
     * Takes the next activity intent started through the application and checks it is a send. Each
     * call uses up one intent, so consecutive calls read shares in the order they were made.
     */
    private String sharedText() {
        Intent shared = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheNowPlayingOrTrackText() {
        screen.tapRow(1);
        screen.menu(R.id.share);
        assertEquals("Listening to " + tracks()[1], sharedText());
        // A share from a row's context menu names that row's track, not the one playing.
        screen.contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + tracks()[2], sharedText());
    }

    @Test
    public void trackInfoShowsTheTitleAndTheTagsFound() throws Exception {
        // The tags are read off the main thread. The loop polls in real time, at most 500 rounds
        // of 10 ms (about five seconds), until the dialog holding the shoutcast_text view is the
        // latest one.
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        View info = null;
        for (int i = 0; i < 500 && info == null; i++) {
            Thread.sleep(10);
            screen.settle();
            info = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        }
        checkTrackInfo(ShadowDialog.getLatestDialog());
    }

    @Test
    public void trackInfoPendingAcrossARecreateLoadsBeforeThePlaylist() {
        // AsyncTask work is held in this executor, so the track info load cannot finish before the
        // activity is torn down and rebuilt.
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        Bundle saved = new Bundle();
        screen.controller.saveInstanceState(saved);
        // Android saves the showing progress dialog too, which Robolectric's dialog shadow leaves out.
        Bundle progress = new Bundle();
        progress.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", progress);
        saved.putBundle("android:savedDialogs", dialogs);
        // The playlist manager is still loading, so the new screen has no playlist yet.
        screen.app.getSharedPreferences("com.quaderio.kicauan_pleci_gacor." + screenType().getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // Takes the old activity through pause, stop and destroy, so only the saved bundle carries
        // the pending info request to the new one.
        screen.controller.pause().stop().destroy();
        screen.start(saved);
        // Releases the held AsyncTask work only now, after the new screen has started from the
        // saved state.
        held.runAll();
        screen.settle();
        checkTrackInfo(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAlarmSoundGoesThroughThePermissionFlowToTheService() {
        // Marks external storage as mounted before the alarm-sound choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // The settings step runs only when the write-settings permission is not already held.
        // Accepting the prompt must open the system write-settings screen for a result, and an OK
        // result after the grant resumes the flow.
        if (!Settings.System.canWrite(screen.activity())) {
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowActivity.IntentForResult settings = shadowOf(screen.activity()).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            shadowOf(screen.activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        }
        // After write settings, the screen asks for the external storage permission, and the grant
        // is fed back through onRequestPermissionsResult.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen.activity()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity().onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        BroadcastRecorder recorder = new BroadcastRecorder(screen.app, SetRingtoneService.BROADCAST_RINGTONE_SET);
        // With the driver's started services attached, await also delivers services queued
        // meanwhile, so the ringtone service actually runs before its broadcast is awaited.
        recorder.services = screen.services;
        recorder.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
        recorder.unregister(screen.app);
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM))
                .startsWith("content://media/"));

        // A result with no pending track names no track.
        screen.activity().onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndStateAcrossARecreate() {
        // With nothing played yet, going to the current track gives only a toast.
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.tapRow(2);
        // After the recreate, the title, pause button and highlighted row must all come back for
        // the third track that was playing.
        screen.controller.recreate();
        screen.settle();
        assertEquals(tracks()[2], screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.pause));
        assertTrue(screen.row(2).isActivated());
    }
}
