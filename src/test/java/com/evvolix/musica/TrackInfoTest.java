/*
 * Runs the track-info tasks against a local web server and Robolectric's metadata shadow, and
 * checks which callbacks come, in what order and on which thread. AsyncTask background work waits
 * on a paused executor until finishTasks runs it and then the main looper, so each test calls
 * finishTasks before asserting. Results records every callback as a string, so one list comparison
 * checks the calls, their order and their count.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stream status of a live track and the tags of files, as the track-info dialog gets them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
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
    public void aTitleInTheStatusPageMayHoldCommas() throws IOException {
        // The title field holds a comma itself: the expected description, "Song, Part 2", is all
        // the text after the sixth comma, not the seventh comma-split field "Song".
        HttpServer webServer = serve("<html><body>2,1,2,32,1,128,Song, Part 2</body></html>");
        try {
            Results results = new Results();
            // The handler answers every path under "/", so whichever page the listener requests
            // from this host gets this body.
            new ActionListener(results).execute("http://localhost:" + webServer.getAddress().getPort() + "/stream");
            finishTasks();

            assertEquals(Arrays.asList("onResult"), results.calls);
            assertEquals("Song, Part 2", results.status.getDescription());
        } finally {
            webServer.stop(0);
        }
    }

    @Test
    public void anUnreadableStatusPageGivesAnErrorThenNone() throws IOException {
        HttpServer webServer = serve("<html><body>It works!</body></html>");
        try {
            String notShoutcast = "http://localhost:" + webServer.getAddress().getPort() + "/stream";
            // The port was free when freePort closed its socket, so nothing listens there and the
            // connection fails.
            String nobody = "http://localhost:" + freePort() + "/stream";
            Results fromWebServer = new Results();
            Results fromNobody = new Results();
            new ActionListener(fromWebServer).execute(notShoutcast);
            new ActionListener(fromNobody).execute(nobody);
            finishTasks();

            // A server whose page is not a status line gives code -3, an unreachable one -1; in
            // both cases onResult with ActionResult.none() follows.
            assertEquals(Arrays.asList("onError " + notShoutcast + " -3", "onResult none"), fromWebServer.calls);
            assertEquals(Arrays.asList("onError " + nobody + " -1", "onResult none"), fromNobody.calls);
        } finally {
            webServer.stop(0);
        }
    }

    @Test
    public void givesNullForAFileWithoutTagsOrOneThatFails() {
        // Port 8765 is StandInServer.PORT, but no server is needed: the retriever is Robolectric's
        // shadow, which throws the registered exception for this source; nothing is registered for
        // the untagged one.
        String failing = "http://localhost:8765/audio/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(failing),
                new IllegalArgumentException("unreadable"));
        Results untagged = new Results();
        Results unreadable = new Results();
        new ShoutcastInfoTask(untagged).execute("http://localhost:8765/audio/untagged.wav");
        new ShoutcastInfoTask(unreadable).execute(failing);
        finishTasks();

        // A file without tags and one whose read throws both end in a single onTrackInfo(null);
        // the exception never reaches the callback.
        assertEquals(Arrays.asList("onTrackInfo null"), untagged.calls);
        assertEquals(Arrays.asList("onTrackInfo null"), unreadable.calls);
    }

    private static HttpServer serve(final String page) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        HttpServer webServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        webServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        webServer.start();
        return webServer;
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Runs the queued background work, then the main looper, where the callbacks are posted. */
    private void finishTasks() {
        background.runAll();
        // Background first: its results are posted to the main looper, so idling before runAll
        // would leave the callbacks undelivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each callback, marking one that comes off the main thread. */
    private static class Results implements ActionListener.ActionCallback, TrackInfoCallback {
        final List<String> calls = new ArrayList<String>();
        ActionResult status;

        private void record(String call) {
            // A call off the main looper gets a suffix, so the list assertions also fail when a
            // callback comes on the wrong thread.
            calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : call + " off the main thread");
        }

        @Override
        public void onResult(ActionResult result) {
            status = result;
            // Compared by identity, so only the very instance that ActionResult.none() returns is
            // recorded as "onResult none".
            record(result == ActionResult.none() ? "onResult none" : "onResult");
        }

        @Override
        public void onError(String url, int code) {
            record("onError " + url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            record(trackInfo == null ? "onTrackInfo null" : "onTrackInfo");
        }
    }
}
