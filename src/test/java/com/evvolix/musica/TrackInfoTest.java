package com.evvolix.musica;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.evvolix.musica.stubs.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stream status of a live track and the tags of files, as the track-info dialog gets them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void runTasksInBackground() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackground() {
        background.shutdownNow();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws IOException {
        // One 128 kbit/s track whose title holds a comma, and two listeners from one address.
        File audio = temp.newFolder("www", "audio");
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        FileOutputStream out = new FileOutputStream(new File(audio, "Song, Part 2.wav"));
        out.write(wav.array());
        out.close();
        // A free port rather than 8765, where a stand-in server of its own may be running.
        String stream = "http://localhost:" + freePort() + "/stream";
        StandInServer server = StandInServer.start(new URL(stream).getPort(), audio.getParentFile());
        List<InputStream> listeners = new ArrayList<InputStream>();
        try {
            for (int i = 0; i < 2; i++) {
                listeners.add(new URL(stream).openConnection().getInputStream());
            }
            Results results = new Results();
            new ActionListener(results).execute(stream);
            finishTasks();

            assertEquals(Arrays.asList("onResult"), results.calls);
            ActionResult status = results.status;
            assertEquals(Arrays.asList(2, 1, 2, 32, 1, 128), Arrays.asList(status.currentListeners,
                    status.streamStatus, status.peakListeners, status.maxListeners, status.uniqueListeners,
                    status.bitrate));
            assertEquals("Song, Part 2", status.getDescription());
        } finally {
            for (InputStream listener : listeners) {
                listener.close();
            }
            server.stop();
        }
    }

    @Test
    public void anUnreadableStatusPageGivesAnErrorThenNone() throws IOException {
        HttpServer webServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        webServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        webServer.start();
        try {
            String notShoutcast = "http://localhost:" + webServer.getAddress().getPort() + "/stream";
            String nobody = "http://localhost:" + freePort() + "/stream";
            Results fromWebServer = new Results();
            Results fromNobody = new Results();
            new ActionListener(fromWebServer).execute(notShoutcast);
            new ActionListener(fromNobody).execute(nobody);
            finishTasks();

            assertEquals(Arrays.asList("onError " + notShoutcast + " -3", "onResult none"), fromWebServer.calls);
            assertEquals(Arrays.asList("onError " + nobody + " -1", "onResult none"), fromNobody.calls);
        } finally {
            webServer.stop(0);
        }
    }

    @Test
    public void readsTheTagsOfAnAsset() throws IOException {
        File file = temp.newFile("tone.wav");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        Results results = new Results();
        new AssetInfoTask(results).execute(afd);
        finishTasks();

        assertEquals(Arrays.asList("onTrackInfo"), results.calls);
        assertEquals(Arrays.asList("The Tones", "Sine Waves", "2024"),
                Arrays.asList(results.info.artist, results.info.album, results.info.year));
    }

    @Test
    public void givesNullForAFileWithoutTagsOrOneThatFails() {
        String failing = "http://localhost:8765/audio/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(failing),
                new IllegalArgumentException("unreadable"));
        Results untagged = new Results();
        Results unreadable = new Results();
        new ShoutcastInfoTask(untagged).execute("http://localhost:8765/audio/untagged.wav");
        new ShoutcastInfoTask(unreadable).execute(failing);
        finishTasks();

        assertEquals(Arrays.asList("onTrackInfo null"), untagged.calls);
        assertEquals(Arrays.asList("onTrackInfo null"), unreadable.calls);
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Runs the queued background work, then the main looper, where the callbacks are posted. */
    private void finishTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each callback, marking one that comes off the main thread. */
    private static class Results implements ActionListener.ActionCallback, TrackInfoCallback {
        final List<String> calls = new ArrayList<String>();
        ActionResult status;
        TrackInfo info;

        private void record(String call) {
            calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : call + " off the main thread");
        }

        @Override
        public void onResult(ActionResult result) {
            status = result;
            record(result == ActionResult.none() ? "onResult none" : "onResult");
        }

        @Override
        public void onError(String url, int code) {
            record("onError " + url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info = trackInfo;
            record(trackInfo == null ? "onTrackInfo null" : "onTrackInfo");
        }
    }
}
