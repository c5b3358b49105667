/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. Each test sends commands
 * straight to onStartCommand and waits on a BroadcastRecorder for the service's local broadcasts.
 * The tests cover downloads, a repeat request, same-named files, cancelling, deleting, and saving,
 * loading and merging cache files. StartedServices delivers any service starts the code under test
 * makes. Every created controller is destroyed after each test, together with the recorder and the
 * server.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action, broadcast and extra names are spelled out here, so they must match the service's
     * own strings exactly.
     */
    private static final String P = "com.quaderio.kicauan_pleci_gacor";
    private static final String DOWNLOADING = P + ".AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED = P + ".AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = P + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = P + ".AudioCache.broadcast.DELETED";
    private static final String LOADED = P + ".AudioCache.broadcast.LOADED";
    private static final String SAVED = P + ".AudioCache.broadcast.SAVED";
    private static final String ERROR = P + ".AudioCache.broadcast.ERROR";
    private static final String STATUS_CHANGE = P + ".AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FROM_URI = P + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + ".extra.TO_PATH";
    private static final String EXTRA_FILENAME = P + ".extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttpServer server;
    private BroadcastRecorder recorder;
    private StartedServices services;
    /**
     * Every controller built by createService, so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestHttpServer();
        services = new StartedServices(app);
        recorder = new BroadcastRecorder(app, DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED, LOADED, SAVED,
                ERROR, STATUS_CHANGE, FileDownloader.BROADCAST_CANCELLED);
        recorder.services = services;
    }

    @After
    public void tearDown() {
        services.destroyAll(created.toArray(new ServiceController<?>[0]));
        recorder.unregister(app);
        server.close();
    }

    private AudioCacheService createService() {
        // create() runs only onCreate. Commands are then passed directly to onStartCommand instead
        // of through startService.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        created.add(controller);
        return controller.get();
    }

    private static Intent command(String action, String extra, String value) {
        // command("DOWNLOAD", EXTRA_FROM_URI, uri) gives the action
        // "com.quaderio.kicauan_pleci_gacor.AudioCache.action.DOWNLOAD" with the uri in FROM_URI.
        Intent intent = new Intent(P + ".AudioCache.action." + action);
        intent.putExtra(extra, value);
        return intent;
    }

    private String download(AudioCacheService service, String uri) {
        service.onStartCommand(command("DOWNLOAD", EXTRA_FROM_URI, uri), 0, 1);
        // Blocks until DOWNLOADED arrives and returns the path of the file in the cache.
        return recorder.await(DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
    }

    @Test
    public void downloadLandsInTheCacheAndASecondRequestIsAlreadyInCache() throws Exception {
        AudioCacheService service = createService();
        String uri = server.serve("/bird.mp3", "audio/mpeg", "tweet");

        String path = download(service, uri);
        // The cached file takes the last segment of the URL path as its name.
        assertEquals(new File(service.getCacheDirectory(), "bird.mp3").getPath(), path);
        assertEquals("tweet", new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);

        // Drops the broadcasts recorded so far, so what follows reflects only the second request.
        recorder.received.clear();
        service.onStartCommand(command("DOWNLOAD", EXTRA_FROM_URI, uri), 0, 2);
        assertEquals(path, recorder.await(ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        // The repeat request starts no further service work.
        assertEquals(0, services.deliver());
        assertFalse("no download runs, so no download notification", shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void twoUrisWithTheSameNameGetDistinctFiles() {
        AudioCacheService service = createService();
        String first = download(service, server.serve("/a/song.mp3", "audio/mpeg", "a"));
        recorder.received.clear();
        // Both URLs end in "song.mp3", yet the second download must not overwrite the first.
        String second = download(service, server.serve("/b/song.mp3", "audio/mpeg", "b"));
        assertNotEquals(first, second);
        assertTrue(new File(first).exists() && new File(second).exists());
    }

    @Test
    public void cancelledDownloadIsNotDownloaded() {
        AudioCacheService service = createService();
        // The server holds its reply until the gate opens, so the download is still running when
        // it is cancelled.
        server.gate = new CountDownLatch(1);
        String uri = server.serve("/slow.mp3", "audio/mpeg", "slow");
        service.onStartCommand(command("DOWNLOAD", EXTRA_FROM_URI, uri), 0, 1);
        recorder.await(DOWNLOADING);

        // Cancel, deliver and only then open the gate, so the server finishes answering after the
        // cancel is in place.
        service.cancelDownload(uri);
        services.deliver();
        server.gate.countDown();
        recorder.await(FileDownloader.BROADCAST_CANCELLED);
        // Waits briefly so a late DOWNLOADED or ERROR broadcast would be recorded before the
        // checks that neither arrived.
        recorder.pause(200);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isItemDownloaded(uri));
        assertFalse(recorder.actions().contains(DOWNLOADED));
        assertFalse(recorder.actions().contains(ERROR));
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedMark() {
        AudioCacheService service = createService();
        String uri = server.serve("/gone.mp3", "audio/mpeg", "gone");
        String path = download(service, uri);

        service.onStartCommand(command("DELETE", EXTRA_FROM_URI, uri), 0, 2);
        assertEquals(path, recorder.await(DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemDownloaded(uri));
        // A URI that was never cached cannot be deleted by id, and port 1 is never contacted.
        assertFalse(service.deleteById("http://127.0.0.1:1/never-cached.mp3"));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() {
        AudioCacheService first = createService();
        String uri = server.serve("/kept.mp3", "audio/mpeg", "kept");
        String path = download(first, uri);
        // SAVE_CACHE writes the given name in the app's private files directory and answers SAVED
        // with that name.
        first.onStartCommand(command("SAVE_CACHE", EXTRA_FILENAME, "saved_cache.dat"), 0, 2);
        assertEquals("saved_cache.dat", recorder.await(SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        AudioCacheService.registerCache("saved_cache.dat", null);
        AudioCacheService second = createService();
        // Setting the current file in a fresh service loads the saved entries and answers LOADED.
        second.setCurrentFile("saved_cache.dat");
        assertEquals("saved_cache.dat", recorder.await(LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(second.isItemDownloaded(uri));
        // The loaded entry points at the same file the first service downloaded.
        assertEquals(path, second.getItemPath(uri));
    }

    @Test
    public void saveOnlyIfChangedWaitsForAStatusChange() {
        AudioCacheService service = createService();
        Intent save = command("SAVE_CACHE", EXTRA_FILENAME, "changed_cache.dat");
        // With ONLY_IF_CHANGED and nothing changed yet, this save sends nothing.
        save.putExtra(P + ".extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        assertEquals(0, services.deliver());

        // Changing an item's state is what lets the second identical save go through.
        service.setItemState("http://example.invalid/x.mp3", CacheItem.CacheState.READY);
        service.onStartCommand(save, 0, 2);
        assertEquals("changed_cache.dat", recorder.await(SAVED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        AudioCacheService service = createService();
        // This entry exists before the switch to a file that is absent.
        service.setItemDownloaded("http://example.invalid/kept.mp3", true);
        service.setCurrentFile("missing_cache.dat");
        // Loading the absent file answers ERROR instead of LOADED.
        assertEquals("", recorder.await(ERROR).getStringExtra(P + ".extra.FILE"));
        assertFalse(recorder.actions().contains(LOADED));
        assertTrue("the first file takes the entries already there", service.isItemDownloaded("http://example.invalid/kept.mp3"));
    }

    @Test
    public void mergingAnotherCacheFileBringsItsEntriesInAndDeletesIt() throws Exception {
        try(OutputStream out = app.openFileOutput("other_cache.dat", 0)) {
            // One tab-separated entry per line: the URI, the file name, a downloaded flag and a
            // state, then a last field.
            out.write("http://example.invalid/old.mp3\told.mp3\ttrue\tDOWNLOADED\t0\n".getBytes("UTF-8"));
        }
        AudioCacheService service = createService();
        service.mergeCache("other_cache.dat");
        // Delivers the service start that the merge makes, so the merge itself runs.
        services.deliver();
        assertEquals("other_cache.dat", recorder.await(LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isItemDownloaded("http://example.invalid/old.mp3"));
        // The merged entry's path ends with the file name given in that line.
        assertTrue(service.getItemPath("http://example.invalid/old.mp3").endsWith("/old.mp3"));
        File merged = app.getFileStreamPath("other_cache.dat");
        // The file is deleted in the background, so this polls up to 500 × 10 ms, about 5 s,
        // before checking.
        for(int i = 0; i < 500 && merged.exists(); i++) Thread.sleep(10); // deleted in the background
        assertFalse(merged.exists());
    }
}
