package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The server, recorder and folder are created again before each test and released after it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttpServer server;
    private BroadcastRecorder recorder;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        recorder = new BroadcastRecorder(app, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        dir = new File(app.getFilesDir(), "downloads");
        // The folder is created up front, so a target may be a file inside it or the folder
        // itself.
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // Stops recording before the server closes, so closing does not add broadcasts to a
        // finished test.
        recorder.unregister(app);
        server.close();
    }

    /**
     * A null toPath leaves the destination extra out, which the missing-parameter test uses.
     */
    private Intent download(String uri, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        if(toPath != null) intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates the service and delivers the intent with start id 1. The returned controller
        // lets a test send further commands to the same instance.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsToFileWithProgressAndAcceptHeader() throws Exception {
        String uri = server.serve("/a/song.mp3", "audio/mpeg", "0123456789");
        File dest = new File(dir, "song.mp3");
        start(download(uri, dest.getPath()));

        Intent done = recorder.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(dest.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // ISO-8859-1 turns each byte into one char, so the file's ten bytes compare directly with
        // the served body.
        assertEquals("0123456789", new String(Files.readAllBytes(dest.toPath()), "ISO-8859-1"));
        assertEquals("audio/*", server.lastAccept);
        // The first broadcast of a download is always the downloading notice.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, recorder.actions().get(0));
        Intent progress = recorder.await(FileDownloader.BROADCAST_PROGRESS);
        // The earliest recorded progress broadcast already counts all 10 of 10 bytes.
        assertEquals(10L, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(10L, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void directoryTargetTakesTheNameFromTheUri() throws Exception {
        String uri = server.serve("/b/call.mp3", "audio/mpeg", "abc");
        // With a directory as target, the file takes the last segment of the URI, here call.mp3.
        start(download(uri, dir.getPath()));

        Intent done = recorder.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(new File(dir, "call.mp3").getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void missingParameterHttpFailureAndRefusedMimeTypeAreErrors() {
        start(download(server.url("/x.mp3"), null));
        recorder.await(FileDownloader.BROADCAST_ERROR);
        // await scans the whole list, so the old error is cleared or it would satisfy the next
        // wait.
        recorder.received.clear();

        File missing = new File(dir, "missing.mp3");
        // The path was never served, so the request fails and no file may remain.
        start(download(server.url("/missing.mp3"), missing.getPath()));
        recorder.await(FileDownloader.BROADCAST_ERROR);
        assertFalse(missing.exists());
        recorder.received.clear();

        File page = new File(dir, "page.mp3");
        // The type carries a charset parameter but is still matched as text/html. The message
        // names it and no file is kept.
        start(download(server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>"), page.getPath()));
        Intent error = recorder.await(FileDownloader.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        // The latch is set before serving, and the test releases it only after sending the cancel,
        // so the cancel arrives while the download is still running.
        server.gate = new CountDownLatch(1);
        String uri = server.serve("/slow.mp3", "audio/mpeg", "slow");
        File dest = new File(dir, "slow.mp3");
        ServiceController<FileDownloader> controller = start(download(uri, dest.getPath()));
        recorder.await(FileDownloader.BROADCAST_DOWNLOADING);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // The cancel goes to the same service instance with start id 2 and names the URI being
        // downloaded.
        controller.get().onStartCommand(cancel, 0, 2);
        server.gate.countDown();

        Intent cancelled = recorder.await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(uri, cancelled.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Polls for up to about a second for the partial file to be removed.
        for(int i = 0; i < 100 && dest.exists(); i++) recorder.pause(10);
        assertFalse(dest.exists());
        // A further 100 ms gives a late downloaded or error broadcast time to appear before
        // asserting that neither was sent.
        recorder.pause(100);
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_ERROR));

        // A cancel with no extras cancels whatever runs.
        recorder.received.clear();
        // Start id 3, with no URI, after the list was cleared so that only this cancel's broadcast
        // can satisfy the wait.
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 3);
        recorder.await(FileDownloader.BROADCAST_CANCELLED);
    }
}
