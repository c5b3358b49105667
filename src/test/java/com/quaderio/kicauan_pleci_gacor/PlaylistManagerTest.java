/*
 * Runs both playlist manager services through the same scenarios: a save-then-load round trip,
 * files that must not load, expanding a screen's playlist, and cancelling a load. For each
 * scenario the test builds intents whose action and broadcast names come from each manager's own
 * prefix. It starts the service under Robolectric and waits on a BroadcastRecorder for the
 * manager's reply. Each Manager entry wraps that manager's static accessors for its held playlist
 * and status, so one test body covers both. Every service controller and recorder a test creates
 * is kept and released in tearDown, so nothing outlives its test. The last test drives the
 * playlist builder alone against a local HTTP server.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Both playlist managers, driven by the intents that their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for both managers, while actions and broadcasts use
     * Manager.prefix(); for example, the file name goes under EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service controller built during a test is added here and destroyed in tearDown.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Recorders stay registered until tearDown unregisters them.
     */
    private final List<BroadcastRecorder> recorders = new ArrayList<>();

    /** What differs between the two managers. */
    private static final class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * The two managers name their playlist accessors differently (getCurrentPlaylist versus
         * getLastPlaylist), so method references hide that behind one shape.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Status is read through the application, by readStatus for one manager and getStatus for
         * the other.
         */
        final Supplier<PlaylistStatus> status;

        Manager(String screen, Class<? extends IntentService> type, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Supplier<PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * For screen "Audio618785" this gives
         * "com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.", to which "action." or
         * "broadcast." and a name are appended.
         */
        String prefix() {
            return "com.quaderio.kicauan_pleci_gacor." + screen + ".PlaylistManager.";
        }
    }

    /**
     * Each test loops over both entries, Audio618785 first; the status suppliers capture app, so
     * they read the test application's state.
     */
    private List<Manager> managers() {
        return List.of(
                new Manager("Audio618785", Audio618785_PlaylistManager.class, Audio618785_PlaylistManager::getCurrentPlaylist,
                        Audio618785_PlaylistManager::setCurrentPlaylist, () -> Audio618785_PlaylistManager.readStatus(app)),
                new Manager("Audio618786", Audio618786_PlaylistManager.class, Audio618786_PlaylistManager::getLastPlaylist,
                        Audio618786_PlaylistManager::setLastPlaylist, () -> Audio618786_PlaylistManager.getStatus(app)));
    }

    @After
    public void tearDown() {
        // Destroying the services and unregistering receivers here keeps one test's services and
        // broadcasts away from the next test.
        for (ServiceController<?> controller : started) controller.destroy();
        for (BroadcastRecorder recorder : recorders) recorder.unregister(app);
    }

    /**
     * Listens for all five broadcasts of this manager. It is registered before start is called, so
     * a reply sent while the service works is not missed.
     */
    private BroadcastRecorder record(Manager manager) {
        String b = manager.prefix() + "broadcast.";
        BroadcastRecorder recorder = new BroadcastRecorder(app, b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_SAVED", b + "PLAYLIST_EXPANDED", b + "ERROR");
        recorders.add(recorder);
        return recorder;
    }

    private IntentService start(Manager manager, Intent... intents) {
        // The service is created once per call, so the intents passed together go to one instance.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager.type).create();
        started.add(controller);
        // Start ids count 1, 2, ... in argument order. An IntentService handles queued intents one
        // at a time in that order, which the cancel test relies on.
        for (int i = 0; i < intents.length; i++) controller.get().onStartCommand(intents[i], 0, i + 1);
        return controller.get();
    }

    private Intent intent(Manager manager, String action, String filename) {
        // An explicit intent aimed at manager.type. A null filename leaves the FILENAME extra
        // unset.
        Intent intent = new Intent(manager.prefix() + "action." + action, null, app, manager.type);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Builds the tracks from the given resource arrays with the id "<screen>/playlist_0" and
     * current index 2, so a round trip can check that the index survives.
     */
    private Playlist screenPlaylist(Manager manager, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, files, titles, descriptions, types);
        builder.id = manager.screen + "/playlist_0";
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void saveThenLoadGivesTheSameTracks() {
        for (Manager manager : managers()) {
            BroadcastRecorder recorder = record(manager);
            Playlist saved = screenPlaylist(manager, R.array.Audio618785_track_files, R.array.Audio618785_track_titles,
                    R.array.Audio618785_track_descriptions, R.array.Audio618785_track_types);
            // The playlist is shuffled before saving, so hasSameOrder below checks that the
            // shuffled order was saved and not only the set of tracks.
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.shuffle();
            // SAVE writes whatever playlist the manager currently holds, so it is installed first.
            manager.setCurrent.accept(saved);
            start(manager, intent(manager, "SAVE", "list.json"));
            // Waiting for PLAYLIST_SAVED comes before reading the status, which is expected to be
            // SAVED by then.
            recorder.await(manager.prefix() + "broadcast.PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, manager.status.get());

            // Clearing the held playlist makes the one checked after LOAD come from the file
            // rather than stay over from the save.
            manager.setCurrent.accept(null);
            start(manager, intent(manager, "LOAD", "list.json"));
            Intent loaded = recorder.await(manager.prefix() + "broadcast.PLAYLIST_LOADED");
            assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist back = manager.current.get();
            assertTrue(back.isEquivalent(saved));
            assertTrue(back.hasSameOrder(saved));
            assertEquals(2, back.getCurrentIndex());
            // A playlist just read from disk is expected to report FRESH.
            assertEquals(PlaylistStatus.FRESH, manager.status.get());
        }
    }

    /**
     * A negative maxAge sends no MAX_AGE_MILLISECS extra, leaving the manager's own limit. The
     * method returns the STATUS extra of the PLAYLIST_NOT_LOADED reply.
     */
    private String loadStatus(Manager manager, String filename, long maxAge) {
        BroadcastRecorder recorder = record(manager);
        Intent load = intent(manager, "LOAD", filename);
        if (maxAge >= 0) load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        start(manager, load);
        return recorder.await(manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void missingStaleAndBadFilesAreNotLoaded() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The files land in the app's files directory, where the
        // managers look up bare names such as none.json.
        try (OutputStream out = app.openFileOutput("old.json", 0)) {
            // A timestamp of 1000, near the epoch, is expected to count as STALE under the default
            // age limit.
            out.write("{\"timestamp\":1000,\"id\":\"x\",\"tracks\":[]}".getBytes("UTF-8"));
        }
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        for (Manager manager : managers()) {
            assertEquals("NOT_FOUND", loadStatus(manager, "none.json", -1));
            assertEquals("STALE", loadStatus(manager, "old.json", -1));
            // Even with a max age of 0, the unparseable file is expected to be reported as
            // ERROR_LOADING rather than STALE.
            assertEquals("ERROR_LOADING", loadStatus(manager, "bad.json", 0));
        }
    }

    @Test
    public void expandBuildsTheScreensPlaylistAndSavesIt() {
        // Every source reports a 2000 ms duration and no preparation delay, so the audio service
        // can prepare tracks in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (Manager manager : managers()) {
            BroadcastRecorder recorder = record(manager);
            Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
            // The empty playlist carries the same id that the expanded one must report in
            // PLAYLIST_EXPANDED.
            empty.id = manager.screen + "/playlist_0";
            manager.setCurrent.accept(empty.build());
            // A play request for this playlist waits in the audio service until it is expanded.
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            started.add(audio);
            Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
            play.putExtra(AudioService.EXTRA_PLAYLIST_ID, empty.id);
            play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
            // Asks to play track 1 of the still-empty playlist. After expansion the audio service
            // is expected to show that track's title, "Two-Tone Duet".
            audio.get().onStartCommand(play, 0, 1);
            // Both managers expand from the Audio618786 arrays into "<screen>_playlist.json".
            // SAVE_AFTER_EXPANDING also writes that file, which is awaited as PLAYLIST_SAVED
            // below.
            Intent expand = intent(manager, "EXPAND", manager.screen + "_playlist.json");
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618786_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618786_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618786_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618786_track_types);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            start(manager, expand);

            Intent expanded = recorder.await(manager.prefix() + "broadcast.PLAYLIST_EXPANDED");
            assertEquals(empty.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The three tracks come from the Audio618786 resource arrays.
            assertEquals(3, manager.current.get().size());
            assertEquals("Two-Tone Duet", manager.current.get().getItem(1).title);
            assertEquals("Two-Tone Duet", audio.get().getNowPlayingText());
            recorder.await(manager.prefix() + "broadcast.PLAYLIST_SAVED");
            assertTrue(app.getFileStreamPath(manager.screen + "_playlist.json").exists());

            manager.setCurrent.accept(null);
            // Clearing the earlier replies makes the await below see only broadcasts from the
            // second EXPAND.
            recorder.received.clear();
            // With no held playlist, no file name and no resource extras, EXPAND is expected to
            // answer with an ERROR broadcast whose status is ERROR_EXPANDING.
            start(manager, intent(manager, "EXPAND", null));
            assertEquals("ERROR_EXPANDING", recorder.await(manager.prefix() + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsALoadAndTheStatusSaysSo() {
        for (Manager manager : managers()) {
            BroadcastRecorder recorder = record(manager);
            manager.setCurrent.accept(null);
            // CANCEL gets start id 1 and LOAD gets start id 2. The load of a missing file is then
            // expected to report CANCELLED_LOADING on ERROR instead of NOT_FOUND, and no playlist
            // is installed.
            start(manager, intent(manager, "CANCEL", null), intent(manager, "LOAD", "none.json"));
            Intent error = recorder.await(manager.prefix() + "broadcast.ERROR");
            assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.get());
            assertNull(manager.current.get());
        }
    }

    @Test
    public void aPlaylistEntryExpandsIntoTheTracksOfItsM3uFile() throws Exception {
        // try-with-resources stops the server when the test ends.
        try (TestHttpServer server = new TestHttpServer()) {
            // The m3u has an EXTINF line giving a 12 second duration and a title for "/one.mp3",
            // which is resolved against the server's address. It also has a blank line and an
            // absolute URL with no EXTINF.
            String m3u = server.serve("/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:12,First Bird\n/one.mp3\n\nhttp://example.invalid/two.mp3\n");
            String[] types = {"asset", "playlist"};
            Playlist playlist = new Playlist.PlaylistBuilder("p", "t").addTracks(new String[]{"a.ogg", m3u},
                    new String[]{"A", "ignored"}, new String[]{"", "from the list"}, types).build();
            // There are three tracks: "a.ogg" plus the two from the list. The entry of type
            // "playlist" itself, titled "ignored", is replaced by its contents.
            assertEquals(3, playlist.size());
            assertEquals(server.url("/one.mp3"), playlist.getUri(1));
            assertEquals("First Bird", playlist.getItem(1).title);
            // With no EXTINF line, the track's title is its URL, and a web track is cacheable.
            assertEquals("http://example.invalid/two.mp3", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).isCacheable());

            // The server answers 404 for an unserved path, so this entry is expected to contribute
            // no tracks.
            Playlist unreachable = new Playlist.PlaylistBuilder("p", "t").addTracks(new String[]{server.url("/gone.m3u")},
                    new String[]{"x"}, new String[]{""}, new String[]{"playlist"}).build();
            assertEquals(0, unreachable.size());
        }
    }
}
