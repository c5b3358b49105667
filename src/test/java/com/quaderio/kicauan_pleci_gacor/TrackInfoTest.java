package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper until the task's listener has been told something. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    private static Object fetchStatus(String streamUrl) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new MetadataFetchTask(new StreamMetadataListener() {
            @Override
            public void onLoad(StreamMetadata metadata) {
                result.set(metadata);
            }

            @Override
            public void onFailure(String streamUrl) {
                result.set("failed " + streamUrl);
            }
        }).execute(streamUrl);
        return await(result);
    }

    private static StreamLoadListener into(AtomicReference<Object> result) {
        return new StreamLoadListener() {
            @Override
            public void onLoad(OldStreamMetadata metadata) {
                result.set(metadata);
            }

            @Override
            public void onFailure(Type errorType) {
                result.set(errorType);
            }
        };
    }

    private static Object webTags(String url) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new StreamLoadTask(into(result)).execute(url);
        return await(result);
    }

    @Test
    public void aLiveStreamsStatusComesBackWithItsNumbers() throws Exception {
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Dawn Chorus, live</body></html>");
        StreamMetadata metadata = (StreamMetadata) fetchStatus(server.url("/;stream.mp3"));
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Dawn Chorus, live", metadata.getStreamTitle());
        assertEquals("", StreamMetadata.empty().getStreamTitle());
    }

    @Test
    public void anUnreadableAnswerOrARefusedConnectionFailsWithTheUrl() throws Exception {
        server.serve("/7.html", "text/html", "<html><body>Server busy</body></html>");
        String url = server.url("/live");
        assertEquals("failed " + url, fetchStatus(url));
        server.close();
        assertEquals("failed " + url, fetchStatus(url));
    }

    @Test
    public void anAssetFilesTagsComeBack() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AssetFileDescriptor descriptor = app.getAssets().openFd("audio/trill.ogg");
        new AssetLoadTask(into(result)).execute(descriptor);
        OldStreamMetadata tags = (OldStreamMetadata) await(result);
        assertEquals("Long Trill", tags.title);
        assertEquals("Tone Generator", tags.artist);
        assertEquals("Songs", tags.album);
        assertEquals("2026", tags.year);
        assertTrue(tags.bitrate > 0);
        StreamMetadata shown = StreamUtils.toStreamMetadata(tags);
        assertEquals("Tone Generator - Songs - 2026", shown.getStreamTitle());
    }

    private static byte[] id3Frame(String id, String text) {
        byte[] body = ("\u0000" + text).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[]{0, 0, 0, (byte) body.length, 0, 0});
        out.writeBytes(body);
        return out.toByteArray();
    }

    @Test
    public void aWebFilesId3TagsComeBack() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.writeBytes(id3Frame("TIT2", "Dusk"));
        frames.writeBytes(id3Frame("TPE1", "Field Recorder"));
        frames.writeBytes(id3Frame("TALB", "Garden"));
        frames.writeBytes(id3Frame("TYER", "2019"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        file.writeBytes(frames.toByteArray());
        file.writeBytes(new byte[64]);
        String url = server.serve("/dusk.mp3", "audio/mpeg", new String(file.toByteArray(), StandardCharsets.ISO_8859_1));

        OldStreamMetadata tags = (OldStreamMetadata) webTags(url);
        assertEquals("Dusk", tags.title);
        assertEquals("Field Recorder", tags.artist);
        assertEquals("Garden", tags.album);
        assertEquals("2019", tags.year);
    }

    @Test
    public void failuresSayWhatWentWrong() throws Exception {
        assertEquals(Type.NETWORK, webTags(server.url("/missing.mp3")));
        assertEquals(Type.UNSUPPORTED, webTags(server.serve("/page.mp3", "text/html", "<html/>")));
        assertEquals(Type.PARSE, webTags(server.serve("/noise.mp3", "audio/mpeg", "just some bytes")));
        server.close();
        assertEquals(Type.NETWORK, webTags(server.url("/gone.mp3")));
    }
}
