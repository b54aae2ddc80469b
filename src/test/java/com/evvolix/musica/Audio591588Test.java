package com.evvolix.musica;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evvolix.musica.ScreenHarness.serveBinds;
import static com.evvolix.musica.ScreenHarness.text;
import static com.evvolix.musica.ScreenHarness.toolbarMenu;
import static com.evvolix.musica.ScreenHarness.rowTitles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evvolix.musica.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast screen as the launcher opens it: its feed expanded into episodes through its playlist manager, the
 * refresh and the reload after a restart, and track info through its own callbacks (TrackInfoActionCallback stream
 * status, TrackInfoShoutcastCallback file tags, TrackInfoAssetErrorTask an asset that can't be opened).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591588Test {
    private static final List<String> EXPANDED = Arrays.asList("Tone B4", "Tone D5", "Episode 1", "Episode 2",
            "Episode 3");
    private static StandInServer server;

    private final PausedExecutorService background = new PausedExecutorService();
    private final List<ActivityController<Audio591588>> screens = new ArrayList<ActivityController<Audio591588>>();
    private Application app;
    private Service audio;
    private Service cache;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The playback and cache services answer the screen's binds, as they would on a device. */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        serveBinds(app, audio, cache);
    }

    /** LocalBroadcastManager outlives the test: the screens and the services unregister their receivers. */
    @After
    public void tearDown() {
        for (ActivityController<Audio591588> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        cache.onDestroy();
        audio.onDestroy();
        background.shutdownNow();
    }

    @Test
    public void showsItsPodcastFeedExpandedThroughItsManagerAndSavesIt() {
        Audio591588 activity = open().get();

        assertEquals(EXPANDED, rowTitles(activity));
        assertEquals(PlaylistStatus.SAVED, Audio591588_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio591588_playlist.json").exists());
        MenuItem refresh = toolbarMenu(activity).findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        assertFalse(refresh.isActionViewExpanded());
        // An episode is a remote file: it can be downloaded; the bundled tones can't.
        assertTrue(ScreenHarness.titles(ScreenHarness.contextMenu(activity, 2))
                .contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(ScreenHarness.titles(ScreenHarness.contextMenu(activity, 0))
                .contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndARestartLoadsTheSavedList() {
        ActivityController<Audio591588> controller = open();
        Audio591588 activity = controller.get();
        Menu menu = toolbarMenu(activity);

        menu.performIdentifierAction(R.id.refresh, 0);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(Audio591588_PlaylistManager.ACTION_EXPAND, expand.getAction());
        assertTrue(expand.getBooleanExtra(Audio591588_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        runManager();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(EXPANDED, rowTitles(activity));

        // Back after a stop, the saved list is loaded, and written back once it is in.
        controller.pause().stop();
        runManager();
        controller.restart().start().resume();
        assertEquals(Audio591588_PlaylistManager.ACTION_LOAD, shadowOf(app).peekNextStartedService().getAction());
        runManager();
        assertEquals(EXPANDED, rowTitles(activity));
        assertEquals(PlaylistStatus.SAVED, Audio591588_PlaylistManager.readStatus(app));
    }

    @Test
    public void trackInfoShowsTagsStreamStatusOrJustTheTitle() throws IOException {
        // A saved list with an episode, a tone that is no longer bundled and a live stream.
        String episode = "http://localhost:8765/audio/episode1.wav";
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app).expand(
                new String[]{episode, "gone.wav", "http://localhost:8765/stream"},
                new String[]{"Episode 1", "Gone", "Radio"}, new String[]{"First", "Not here", "Live"},
                new String[]{"remote", "asset", "live"});
        saved.playlistPath = "Audio591588/playlist_1030927_794668_591588";
        saved.activityClassName = Audio591588.class.getName();
        new Playlist.PlaylistLoader(saved.build()).write(app, "Audio591588_playlist.json");
        ShadowMediaMetadataRetriever.addMetadata(episode, METADATA_KEY_ARTIST, "The Stand-ins");
        Audio591588 activity = open().get();
        assertEquals(Arrays.asList("Episode 1", "Gone", "Radio"), rowTitles(activity));

        Dialog tags = trackInfo(activity, 0);
        assertEquals("Episode 1", text(tags, R.id.title_text));
        assertEquals("The Stand-ins", text(tags, R.id.artist_text));
        assertEquals("First", text(tags, R.id.description_text));

        Dialog titleOnly = trackInfo(activity, 1);
        assertEquals("Gone", text(titleOnly, R.id.title_text));
        assertEquals(View.GONE, titleOnly.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Not here", text(titleOnly, R.id.description_text));

        Dialog status = trackInfo(activity, 2);
        assertTrue(text(status, R.id.title_text).startsWith("Radio"));
        assertTrue(text(status, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertFalse(toolbarMenu(activity).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aDamagedSavedListIsExpandedAgain() throws IOException {
        OutputStream out = app.openFileOutput("Audio591588_playlist.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // Loaded with no screen to hear the answer, as for a play after a download
        app.startService(Audio591588_PlaylistManager.createLoadIntent(app, "Audio591588_playlist.json"));
        runManager();
        assertEquals(EXPANDED, rowTitles(open().get()));
    }

    /** The screen as the launcher starts it, once its manager has answered. */
    private ActivityController<Audio591588> open() {
        ActivityController<Audio591588> controller = Robolectric.buildActivity(Audio591588.class,
                new Intent().setClassName(app, Audio591588.class.getName())).setup();
        screens.add(controller);
        runManager();
        return controller;
    }

    /** Runs the requests started at the screen's playlist manager, and those they lead to, as its worker would. */
    private void runManager() {
        Audio591588_PlaylistManager manager = Robolectric.buildService(Audio591588_PlaylistManager.class).create().get();
        finishTasks();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; finishTasks()) {
            if (started.getComponent().getClassName().equals(Audio591588_PlaylistManager.class.getName())) {
                manager.onHandleIntent(started);
            }
        }
    }

    private void finishTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Track info in the row's context menu and returns the dialog shown once the lookup is done. */
    private Dialog trackInfo(Audio591588 activity, int row) {
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it on each
        // showDialog), so the last track's dialog is removed first.
        activity.removeDialog(2);
        ContextMenuBuilder menu = ScreenHarness.contextMenu(activity, row);
        int i = ScreenHarness.titles(menu).indexOf(app.getString(R.string.audio_context_menu_track_info));
        if (i >= 0) {
            activity.onContextItemSelected(menu.getItem(i));
        }
        finishTasks();
        return ShadowDialog.getLatestDialog();
    }
}
