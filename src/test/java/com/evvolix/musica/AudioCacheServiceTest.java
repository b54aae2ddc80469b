/*
 * Drives AudioCacheService in Robolectric against a StandInServer that serves a generated WAV, and
 * checks the cache entries, files on disk and local broadcasts that result. Robolectric only
 * records the services the code under test starts, so each test takes the next started intent,
 * builds that IntentService itself with runNext or run, and then drains its worker looper and the
 * main looper through finish. setUp binds the service, selects audio_cache.dat and runs its loader
 * first, and the receiver collects the error, deleted and cancelled broadcasts into broadcasts in
 * the order they arrive.
 */
package com.evvolix.musica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evvolix.musica.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The offline cache against the stand-in server: downloads through AudioCacheService and FileDownloader, delete,
 * and the cache files through AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The host and port here must be the ones the server is started on in startServer, and the
     * path must match the audio/tone.wav file written there.
     */
    private static final String TRACK = "http://localhost:8765/audio/tone.wav";
    /**
     * Shared by every test in the class: started once before the first test and stopped after the
     * last.
     */
    private static StandInServer server;

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * A new list for each test, because JUnit creates a new instance of the class per test method.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @BeforeClass
    public static void startServer() throws IOException {
        // A WAV whose header gives a byte rate of 10 MB/s, so the server's endless /stream passes the
        // downloader's 2 MiB progress step within a second.
        File root = Files.createTempDirectory("www").toFile();
        File audio = new File(root, "audio");
        audio.mkdirs();
        // 44 header bytes plus 1 MiB of zeros, so a complete download is 1024 * 1024 + 44 bytes
        // long, as the tests assert.
        byte[] wav = new byte[44 + 1024 * 1024];
        // Offset 28 is the byte-rate field of the standard 44-byte WAV header, stored
        // little-endian, so these three bytes are its low, middle and high bytes.
        wav[28] = (byte) 0x80;
        wav[29] = (byte) 0x96;
        wav[30] = (byte) 0x98;
        FileOutputStream out = new FileOutputStream(new File(audio, "tone.wav"));
        out.write(wav);
        out.close();
        server = StandInServer.start(StandInServer.PORT, root);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs the background work of any AsyncTask inline on the thread that executes it, instead
        // of on a pool, so that work is finished by the time the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The maps in memory outlive a test class: each test starts with none, as a new process does.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Created but never started; commands reach it later through controller.withIntent in
        // start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Bound and given its cache file the way the screens' cacheConnection does it
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
        // Selecting a file starts an AudioCacheLoader, and runNext fails unless that is the next
        // service started.
        service.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        IntentFilter filter = new IntentFilter("com.evvolix.musica.AudioCache.broadcast.ERROR");
        filter.addAction("com.evvolix.musica.AudioCache.broadcast.DELETED");
        filter.addAction("com.evvolix.musica.FileDownloader.broadcast.CANCELLED");
        // A broadcast whose intent carries a category is delivered only if the filter lists that
        // category, so this one is added alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistered so that a later test's receiver is the only one collecting broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Clears the static entries for both cache files the tests use, as well as the reset that
        // setUp applies.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("other.dat", null);
    }

    @Test
    public void downloadAndDeleteByIntent() throws Exception {
        // The autoplay target: once the download finishes, this service start should be the next
        // one Robolectric records.
        Intent play = new Intent("com.evvolix.musica.audio.action.PLAY").setClassName(app, "com.evvolix.musica.AudioService");
        start(new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD")
                .putExtra("com.evvolix.musica.extra.FROM_URI", TRACK)
                .putExtra("com.evvolix.musica.extra.AUTOPLAY", true)
                .putExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // The DOWNLOAD command only starts a FileDownloader; the file exists only after this call
        // runs that service and drains its worker.
        runNext(FileDownloader.class);

        File file = new File(service.getFilePath(TRACK));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(1024 * 1024 + 44, file.length());
        assertTrue(service.isCached(TRACK));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(TRACK).status);
        // AUTOPLAY fired the PendingIntent, which was built with getService, so it shows up as a
        // started service.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        // The finished download also started an AudioCacheSaver, and only after it runs does
        // audio_cache.dat on disk list the track.
        runNext(AudioCacheSaver.class);
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already in cache: nothing is fetched and the download notification does not stay up
        start(new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD")
                .putExtra("com.evvolix.musica.extra.FROM_URI", TRACK));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(TRACK).status);
        // No FileDownloader was started for the second request.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        start(new Intent("com.evvolix.musica.AudioCache.action.DELETE")
                .putExtra("com.evvolix.musica.extra.FROM_URI", TRACK));
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
        assertEquals(CacheItem.CacheStatus.NONE, service.getCacheItem(TRACK).status);
        // The DELETED broadcast is the first one collected in this test, which means the download
        // produced no error or cancel broadcast.
        assertEquals("com.evvolix.musica.AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
    }

    @Test
    public void refusedContentType() {
        // A page the server sends as text/html, which the downloader refuses.
        String page = "http://localhost:8765/7.html";
        start(new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD")
                .putExtra("com.evvolix.musica.extra.FROM_URI", page));
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page));
        // The first broadcast carries the ERROR_MESSAGE extra, and the message must name the
        // refused content type.
        String message = broadcasts.get(0).getStringExtra("com.evvolix.musica.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A download to a folder is saved in it under the name that its URI gives. */
    @Test
    public void downloadIntoAFolderTakesTheNameOfItsUri() {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // Started directly rather than through the cache service, so no cache entry is involved;
        // run drains the worker, so the file is complete before its length is checked.
        run(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra("com.evvolix.musica.extra.FROM_URI", TRACK)
                .putExtra("com.evvolix.musica.extra.TO_PATH", folder.getPath()));

        assertEquals(1024 * 1024 + 44, new File(folder, "tone.wav").length());
    }

    /** The running download and one of two queued behind it are cancelled: the other one still finishes. */
    @Test
    public void cancelRunningAndQueuedDownloads() throws Exception {
        // An endless response, so this download stays running until it is cancelled.
        String stream = "http://localhost:8765/stream";
        // The query string gives a separate cache key for the same served file.
        String queued = TRACK + "?queued";
        assertTrue(service.download(stream, false, false, null));
        service.enqueueDownload(queued);
        service.enqueueDownload(TRACK);
        // One FileDownloader instance takes all three queued intents, with start ids 1 to 3. Its
        // single worker handles them in order, so the stream holds back the other two.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // Wait for the first progress report of the running download
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 500 times 20 ms, about 10 s, until the download notification shows progress.
        // Idling the main looper on each round runs anything the worker posted there.
        for (int i = 0; i < 500 && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Each cancel starts a new intent for FileDownloader, which is handed to the same instance
        // with the next start id. The queued download is cancelled while the stream is still
        // running.
        service.cancelDownload(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        service.cancelDownload(stream);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        // Waits for the worker to end the stream, skip the cancelled queued download and fetch
        // TRACK.
        finish(downloader.get());

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(stream).status);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(queued).status);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(TRACK).status);
        // Exactly two broadcasts, matching the two cancellations.
        assertEquals(2, broadcasts.size());
        // Only TRACK's file is left in the cache folder; the cancelled stream and the queued
        // download leave no file behind.
        assertEquals(1, new File(service.getFilePath(stream)).getParentFile().list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadMergesAScreensOlderCacheFile() throws Exception {
        // Writes a cache file under a screen's name: TRACK is downloaded as old.wav, and b.wav is
        // QUEUED there while the in-memory map already has it DOWNLOADED.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(TRACK, "old.wav");
        old.setDownloaded(TRACK, true);
        old.setStatus("http://localhost:8765/audio/b.wav", CacheItem.CacheStatus.QUEUED);
        old.write(app, "Audio591574_cache.dat");
        service.setStatus("http://localhost:8765/audio/b.wav", CacheItem.CacheStatus.DOWNLOADED);

        service.load("Audio591574_cache.dat");
        runNext(AudioCacheLoader.class);

        // The file name comes from the older file.
        assertEquals(app.getFilesDir() + "/audio_cache/old.wav", service.getFilePath(TRACK));
        // The in-memory status of b.wav is kept over the QUEUED status from the file.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem("http://localhost:8765/audio/b.wav").status);
        // The merged file is deleted, so loading it a second time starts no loader.
        assertFalse(app.getFileStreamPath("Audio591574_cache.dat").exists());
        service.load("Audio591574_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        // The download is queued while audio_cache.dat is selected, but its intent is kept aside
        // and not run yet.
        service.enqueueDownload(TRACK);
        Intent download = shadowOf(app).getNextStartedService();
        // Switching files first saves the current map and then loads other.dat, in that order, as
        // the two runNext calls require.
        service.selectFile("other.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // The download finishes after the switch, so its result is written to the file it was
        // queued for by an AudioCacheUpdater that runs in the foreground.
        run(FileDownloader.class, download);

        AudioCacheUpdater updater = runNext(AudioCacheUpdater.class);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(TRACK));
        assertFalse(service.isTracked(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void start(Intent intent) {
        // The start id is always 1, and idling the main looper delivers any broadcasts the command
        // sent.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the next service that was started, which must be of the given class. */
    private <T extends IntentService> T runNext(Class<T> serviceClass) {
        // Pops the intent, so each call sees the next start in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return run(serviceClass, intent);
    }

    private <T extends IntentService> T run(Class<T> serviceClass, Intent intent) {
        // A new service instance is built for each call.
        T started = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        finish(started);
        return started;
    }

    /** Waits until the service's worker has handled every intent, then delivers the broadcasts. */
    private static void finish(IntentService started) {
        // IntentService's private worker looper; idling it runs onHandleIntent for every queued
        // intent.
        Looper worker = ReflectionHelpers.getField(started, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(getMainLooper()).idle();
    }
}
