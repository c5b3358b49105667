/*
 * Drives AudioService directly, without a screen. setUp makes every media source a 2000 ms track,
 * records the service's four broadcast kinds, creates the service, reaches the instance through
 * its LocalBinder, and gives it a playlist built from resource arrays. Tests send intents straight
 * into onStartCommand, move the main looper's clock to let playback run, and check the recorded
 * state broadcasts and the service's getters. The recorder's list accumulates across one test
 * unless cleared, so the state lists grow step by step.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each run also registers a BroadcastRecorder on this application, which tearDown removes
     * again.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private BroadcastRecorder recorder;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's stand-in for the device's decoder: every source is a 2 second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        recorder = new BroadcastRecorder(app, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED);
        controller = Robolectric.buildService(AudioService.class, new Intent(AudioService.ACTION_START)).create();
        // The binder holds a reference to the service, used here to reach the very instance
        // created by the controller.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(AudioService.ACTION_START));
        service = (AudioService) binder.serviceReference.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio618785_track_files,
                R.array.Audio618785_track_titles, R.array.Audio618785_track_descriptions, R.array.Audio618785_track_types);
        // This id ties the playlist to its screen. The test for another playlist relies on a
        // different id so that its play request must wait.
        builder.id = "Audio618785/playlist_0";
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Destroys the service before removing the recorder, so broadcasts sent while shutting
        // down still reach a registered receiver.
        controller.destroy();
        recorder.unregister(app);
    }

    /**
     * A negative trackIndex leaves the extra out, meaning the current track. Idling the looper
     * after onStartCommand lets posted work and broadcasts run before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps only state broadcasts, in arrival order, from everything recorded so far.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : recorder.received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Moves the clock 2100 ms, just past the 2000 ms every source is given in setUp, so the
     * current track ends.
     */
    private void playToEnd() {
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseResumeAndStop() {
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        // Track index 1 of this playlist is titled "Long Trill", both in the getter and in the
        // broadcast text.
        assertEquals("Long Trill", service.getNowPlayingText());
        assertEquals("Long Trill", recorder.await(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(2000, service.getDuration());

        // Half a second of playback before the pause, so the paused position must be at least 500
        // ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 500);

        send(AudioService.ACTION_PLAY, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt);

        send(AudioService.ACTION_STOP, -1);
        // The list is cumulative: two states from starting to play, then pause, resume and stop.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertFalse(service.hasCurrentTrack());
        // A stopped service has no current track and reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("Long Trill", service.getNowPlayingText());
        // Two previous steps from the second track also test stepping back from the first track.
        send(AudioService.ACTION_PREVIOUS, -1);
        send(AudioService.ACTION_PREVIOUS, -1);
        assertEquals("Soft Whistle", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Index 2 is the last track. With the default mode it plays to its end and stops.
        send(AudioService.ACTION_PLAY, 2);
        playToEnd();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0 and keeps playing.
        send(AudioService.ACTION_PLAY, 2);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so that the track restarting under ONE_TRACK shows up as a fresh Preparing then
        // Playing, with index 0 kept.
        recorder.received.clear();
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());

        // With OFF, the end of track 0 moves on to index 1 and keeps playing. Playback stops only
        // after the last track, as at the start of this test.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionAndABadSourceIsAnError() throws Exception {
        send(AudioService.ACTION_PLAY, 0);
        service.seekTo(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 1500);
        // await returns the earliest matching broadcast, so the first position change recorded
        // carries the 1500 ms seek.
        assertEquals(1500, recorder.await(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));

        AudioItem broken = playlist.getItem(1);
        // Points the playlist's second item at a name with no source behind it. The error message
        // must name it, and the service ends stopped.
        broken.uri = "missing.ogg";
        send(AudioService.ACTION_PLAY, 1);
        String message = recorder.await(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("missing.ogg"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManager() {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio618786/playlist_0");
        // The play names another playlist id and is sent without idling. The service stays stopped
        // until onPlaylistLoaded delivers a playlist with that id.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio618786_track_files,
                R.array.Audio618786_track_titles, R.array.Audio618786_track_descriptions, R.array.Audio618786_track_types);
        other.id = "Audio618786/playlist_0";
        Playlist loaded = other.build();
        // Handing over the loaded playlist, then idling, makes it the service's playlist and plays
        // the requested index 2, "Evening Song".
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertEquals("Evening Song", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
