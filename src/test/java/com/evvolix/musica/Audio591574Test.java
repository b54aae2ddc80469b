/*
 * Drives the Audio591574 screen end to end under Robolectric. Each test opens it with the intent
 * that the first row of HomeActivity's list launches, then acts through buttons, toolbar items and
 * context menus. It checks the screen's views together with the state of the AudioService and
 * AudioCacheService instances the test binds itself. Started services do not run on their own:
 * settle passes each started intent to runStartedServices until none is left, and later moves the
 * main looper's clock forward. The StandInServer on port 8765 serves SONG and STREAM for the whole
 * class; tests that stop it start it again in a finally block so that later tests can still reach
 * it.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evvolix.musica.ScreenHarness.chooseGroup;
import static com.evvolix.musica.ScreenHarness.groups;
import static com.evvolix.musica.ScreenHarness.idle;
import static com.evvolix.musica.ScreenHarness.row;
import static com.evvolix.musica.ScreenHarness.runStartedServices;
import static com.evvolix.musica.ScreenHarness.runTasksInPlace;
import static com.evvolix.musica.ScreenHarness.sharedText;
import static com.evvolix.musica.ScreenHarness.text;
import static com.evvolix.musica.ScreenHarness.toolbarMenu;
import static com.evvolix.musica.ScreenHarness.contextMenu;
import static com.evvolix.musica.ScreenHarness.rowTitles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio591574's jobs, each from the launcher and through the screen, with the playback and cache services bound
 * for real and what the screen starts run in the host; remote and live tracks come from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591574Test {
    /**
     * SONG is the uri of the remote track in row 2, as the share text and the cache checks expect;
     * STREAM is the live stream in row 3.
     */
    private static final String SONG = "http://localhost:8765/audio/song1.wav";
    private static final String STREAM = "http://localhost:8765/stream";

    /**
     * Static so it outlives each test; it is null when serveAgain found the port taken, which
     * stopServer allows for.
     */
    private static StandInServer server;

    private Application app;
    /**
     * Always the controller of the screen opened last, so tearDown destroys a screen reopened in
     * the middle of a test.
     */
    private ActivityController<Audio591574> controller;
    private Audio591574 screen;
    /**
     * These are the very instances the screen binds to, taken from the binders in bind, so tests
     * read playback and cache state directly.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Every connection made by bind; tearDown unbinds each one so that the services can be
     * destroyed.
     */
    private final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Robolectric then creates a bound service and hands its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        // A failure to start here fails the whole class, unlike serveAgain, which accepts a taken
        // port.
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that later test classes in the same JVM get Robolectric's default binding
        // behaviour.
        System.clearProperty("robolectric.bindRealServices");
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaInfo.install();
        runTasksInPlace();
        // Reported as mounted, so the screen's paths that write to external folders, such as
        // setting a ringtone, find storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bound by the test too, the services live on while the screen is stopped, as started services do.
        audio = bind(AudioService.class);
        // Both are bound before any screen exists, so the screen connects to these same instances
        // when it opens.
        cache = bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Screens and services left alive would keep receiving the next tests' local broadcasts
        controller.pause().stop().destroy();
        // Runs after the screen is destroyed, so these are the last connections; idle then runs
        // the callbacks that unbinding posts.
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        idle();
        // Puts null under the cache's file name, so the next test does not start with the tracks
        // this test cached.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void opensFromTheLauncherShowingItsTracksAndPlaysTheFirst() {
        open();

        // Rows appear in the screen's list order; on a launcher open the first row, an asset tone,
        // starts playing at once.
        assertEquals(Arrays.asList("Tone A4", "Tone C5", "Song 1", "Stand-in Radio"), rowTitles(screen));
        assertEquals("Tone A4", text(screen, R.id.track_title));
        // TimeFormat turns the tone's length, anywhere from 1000 to 1999 ms, into 0:01.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertTrue(audio.isPlaying());
        // The playlist id is the screen's class name; the tests below use it to tell this screen's
        // list from another screen's.
        assertEquals(Audio591574.class.getName(), audio.getPlaylist().id);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportControlsWithTitleAndTimeFollowing() {
        open();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused
        later(500);
        // 500 ms on the clock falls in a phase of the blink where the label is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tone C5", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A4", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; settle then lets the
        // service carry out the seek to 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        settle();
        // A 50 ms tolerance allows for playback moving on a little after the seek.
        assertEquals(600, audio.getCurrentPosition(), 50);

        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Row 1 is Tone C5; clicking a row while stopped starts that track.
        row(screen, 1).performClick();
        settle();
        assertEquals("Tone C5", audio.getCurrentItem().title);
        // The toolbar stop item is checked separately from the stop button, on the track the row
        // click started.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForEveryScreen() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);

        // Kept in the preferences that every audio screen reads
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.evvolix.musica.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    /**
     * At a 300dp height, row 3 is off screen when the list is at the top, which the go-to check
     * depends on.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void goToCurrentTrackAndNoRefreshWithoutAPodcast() {
        open();
        screen.playlistView.scrollToPosition(3);
        // 20 ms gives the RecyclerView time to lay out after the scroll request, before positions
        // are read.
        later(20);
        row(screen, 3).performClick();
        settle();
        screen.playlistView.scrollToPosition(0);
        later(20);
        assertTrue(screen.layoutManager.findLastVisibleItemPosition() < 3);
        menu(R.id.goto_current_track);
        later(20);
        // Row 3 is the playing track, so going to it scrolls until it is the last completely
        // visible row.
        assertEquals(3, screen.layoutManager.findLastCompletelyVisibleItemPosition());
        click(R.id.stop);
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The toolbar has no refresh item for this list.
        assertNull(toolbarMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void sharesATrackFromItsContextMenuAndWhatIsPlayingFromTheToolbar() {
        open();
        // Group 4 on row 2 shares that track, with its title and SONG's url; the toolbar share
        // names the playing asset tone, here without a url.
        select(contextMenu(screen, 2), 4);
        assertEquals("Listening to Song 1 " + SONG, sharedText(screen));
        menu(R.id.share);
        assertEquals("Listening to Tone A4", sharedText(screen));
    }

    @Test
    public void trackInfoOfAnAssetARemoteAndALiveTrack() {
        // Tags are registered for SONG only, before the screen opens; the asset row then shows no
        // artist line, and the remote row shows artist and year but no album.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        Dialog info = trackInfo(0);
        assertEquals("Tone A4", text(info, R.id.title_text));
        assertEquals("A steady tone at 440 Hz.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        info = trackInfo(2);
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        info = trackInfo(3);
        // The live row's title is followed by a blank line and then the status fetched from the
        // server.
        assertTrue(text(info, R.id.title_text).startsWith("Stand-in Radio\n\n"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
    }

    @Test
    public void anUnreachableStreamStatusIsNotFetchedAgain() throws Exception {
        open();
        // With the server down, fetching the status of STREAM fails, and the dialog shows only the
        // title.
        server.stop();
        Dialog info;
        try {
            info = trackInfo(3);
        } finally {
            // Started again in finally, so a failed assertion still leaves the server up for later
            // tests.
            serveAgain();
        }
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        // lastBadHtml holds the url whose status fetch failed.
        assertEquals(STREAM, screen.lastBadHtml);
        // Reachable again, but the url that failed is not asked again
        info = trackInfo(3);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsATrackAsRingtoneThroughTheWriteSettingsAndStoragePermissionFlow() {
        // Write settings is denied at first, so the ringtone request must go through the system
        // settings screen.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();

        // Group 1 on row 0 brings up a confirmation; confirming it while the permission is denied
        // opens write settings for this package.
        select(contextMenu(screen, 0), 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evvolix.musica", settings.intent.getDataString());

        // Allowed before the result comes back, as a user would allow it in settings; the screen
        // then asks for storage access.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Robolectric shows no prompt, so the test grants the permission and delivers the answer
        // to onRequestPermissionsResult itself.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // settle runs SetRingtoneService, whose MediaStore insert gives the URI that becomes the
        // default.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Allowed already: the alarm sound is set at once; a live stream is refused
        select(contextMenu(screen, 1), 3);
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Row 3 is the live stream, so the request is refused with a toast and no service is
        // started.
        select(contextMenu(screen, 3), 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anInvalidRowAndNoPlaylistAreReported() {
        open();
        // An item added to a fresh ContextMenuBuilder carries no row information, so the screen
        // cannot find its track.
        ContextMenuBuilder stale = new ContextMenuBuilder(screen);
        screen.onContextItemSelected(stale.add(4, 99, 0, "Share"));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // Destroyed so that the next open creates a new screen, which reads the status written
        // below.
        controller.pause().stop().destroy();

        // The manager is still loading the list: the screen waits for it and has none yet
        app.getSharedPreferences("com.evvolix.musica.Audio591574.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        // While it waits, the screen may have set no adapter at all, so a null adapter and an
        // empty one both count as no rows.
        assertEquals(0, screen.playlistView.getAdapter() != null ? screen.playlistView.getAdapter().getItemCount() : 0);
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelDeleteAndPlayAndDownloadFromTheContextMenu() {
        open();
        // The full group list of the remote row, in menu order; row 3, the live stream, never
        // offers group 12.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14, 18), groups(contextMenu(screen, 2)));
        assertFalse(groups(contextMenu(screen, 3)).contains(12));

        // Group 12 caches SONG and adds group 19 to the row's menu; choosing 19 then removes the
        // cached track.
        select(contextMenu(screen, 2), 12);
        assertTrue(cache.isCached(SONG));
        assertTrue(groups(contextMenu(screen, 2)).contains(19));
        select(contextMenu(screen, 2), 19);
        settle();
        assertFalse(cache.isCached(SONG));

        // Group 11 caches the track and also plays it.
        select(contextMenu(screen, 2), 11);
        assertTrue(cache.isCached(SONG));
        assertEquals("Song 1", audio.getCurrentItem().title);
        assertEquals("Song 1", text(screen, R.id.track_title));

        // Cancel is offered while the download waits or runs
        select(contextMenu(screen, 2), 19);
        choose(contextMenu(screen, 2), 12);
        choose(contextMenu(screen, 2), 13);
        // Started services are read in order: first the FileDownloader start, then the cancel
        // intent for the same url.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.evvolix.musica.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(SONG, cancel.getStringExtra("com.evvolix.musica.extra.FROM_URI"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWithTheServerStopped() throws Exception {
        open();
        // Cached while the server is still up, so once it stops, row 2 can only play from the
        // file.
        select(contextMenu(screen, 2), 12);
        server.stop();
        try {
            row(screen, 2).performClick();
            settle();
            later(10);
            // isStreaming being false shows the cached file, not the url, is playing.
            assertTrue(audio.isPlaying() && !audio.isStreaming());
            // Group 17 stops playback before download and play is tried on a row that is already
            // cached.
            select(contextMenu(screen, 2), 17);
            // Download and play on the cached row plays it as well
            select(contextMenu(screen, 2), 11);
            later(10);
            assertTrue(audio.isPlaying());
            assertEquals("Song 1", text(screen, R.id.track_title));
        } finally {
            serveAgain();
        }
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsDroppedWhenTheScreenStartsAgain() {
        open();
        select(contextMenu(screen, 2), 12);
        // The cached file is deleted behind the cache's back; delete returning true shows it
        // existed.
        assertTrue(new File(cache.getFilePath(SONG)).delete());
        // The same screen goes through stop and start again without being recreated.
        controller.pause().stop().restart().resume();
        settle();

        assertFalse(cache.isCached(SONG));
        assertFalse(groups(contextMenu(screen, 2)).contains(19));
    }

    @Test
    public void playPauseStopSkipAndResetFromTheContextMenu() {
        // A list under another screen's id, set on the service before this screen opens.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("com.evvolix.musica.Audio591582", "Other");
        audio.setPlaylist(other.expand(new String[] {SONG}, new String[] {"Other song"}, new String[] {""},
                new String[] {"remote"}).build());
        // From the notification: no auto-play, and the service keeps the other screen's list
        open(launchIntent().putExtra("fromNotification", true));
        assertEquals("com.evvolix.musica.Audio591582", audio.getPlaylist().id);

        // Group 15 plays row 0, making Tone A4 the current track.
        select(contextMenu(screen, 0), 15);
        assertEquals("Tone A4", audio.getCurrentItem().title);
        // While a track plays, the menu has 16 and 17 but not 15; after the pause, 15 takes the
        // place of 16, as the later check shows.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18), groups(contextMenu(screen, 0)));
        select(contextMenu(screen, 1), 14);
        assertEquals("Tone C5", audio.getCurrentItem().title);
        // 300 ms of playback moves the position away from zero, so the reset by group 18 can be
        // seen.
        later(300);
        select(contextMenu(screen, 1), 16);
        assertTrue(audio.isPaused());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18), groups(contextMenu(screen, 1)));
        select(contextMenu(screen, 1), 18);
        assertEquals(0, audio.getCurrentPosition());
        select(contextMenu(screen, 1), 17);
        assertTrue(audio.isStopped());
        select(contextMenu(screen, 1), 15);
        assertEquals("Tone C5", audio.getCurrentItem().title);
    }

    @Test
    public void aPlayAfterADownloadWhoseListCannotLoadIsDropped() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("com.evvolix.musica.Audio591582", "Other");
        audio.setPlaylist(other.expand(new String[] {"tone_d4.wav"}, new String[] {"Tone D4"}, new String[] {""},
                new String[] {"asset"}).build());
        // Starts the other list playing through the service's own play action.
        audio.onStartCommand(new Intent(audio.getPlayAction()), 0, 1);
        open(launchIntent().putExtra("fromNotification", true));
        // This fixed list is saved in no file: its manager can't load it for the play
        select(contextMenu(screen, 2), 11);
        assertTrue(cache.isCached(SONG));
        assertEquals("Tone D4", audio.getNowPlayingText());
        // Reports the load of the current playlist to the service by hand; the list could not
        // load, so the play of Song 1 does not happen and Tone D4 stays current.
        AudioService.onPlaylistLoaded(Audio591574_PlaylistManager.getCurrentPlaylist());
        idle();
        assertEquals("Tone D4", audio.getCurrentItem().title);
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void upReturnsToTheLauncherAndModesAndListPositionAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        screen.playlistView.scrollToPosition(3);
        later(20);
        // The first fully shown row after the scroll; after reopening, it must still be fully on
        // screen.
        int row = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(row > 0);
        // Destroyed so that the second open builds a new screen, which restores the modes and
        // position it saved.
        controller.pause().stop().destroy();

        open();
        assertTrue(toolbarMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertTrue(screen.layoutManager.findFirstCompletelyVisibleItemPosition() <= row
                && row <= screen.layoutManager.findLastCompletelyVisibleItemPosition());
        assertTrue(screen.layoutManager.findFirstVisibleItemPosition() > 0);

        // Up is sent as an options item with android.R.id.home.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // The intent with which the launcher opens the screen
    private Intent launchIntent() {
        // A real HomeActivity is set up and its first row clicked, so the intent carries whatever
        // the launcher puts in it.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, 0, 0);
        // Robolectric lists a started activity twice, as started and as started for a result
        shadowOf(home).getNextStartedActivityForResult();
        return shadowOf(home).getNextStartedActivity();
    }

    private void open() {
        open(launchIntent());
    }

    private static void serveAgain() throws Exception {
        try {
            // A BindException means the port is still held; any other failure is thrown on.
            server = StandInServer.start(StandInServer.PORT);
        } catch (BindException e) {
            // Another test run's stand-in took the port; it serves the same files
            server = null;
        }
    }

    private void open(Intent intent) {
        // setup takes the screen through create, start, post-create, resume and visible; settle
        // then runs the services it started while opening.
        controller = Robolectric.buildActivity(Audio591574.class, intent).setup();
        screen = controller.get();
        settle();
    }

    @SuppressWarnings("unchecked")
    private <T> T bind(Class<T> service) {
        final List<T> bound = new ArrayList<T>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service's binder is a ServiceBinder, whose weak reference still holds the
                // service while it is bound.
                bound.add(((ServiceBinder<T>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service; with bindRealServices set, Robolectric passes the
        // service's own binder to onServiceConnected.
        app.bindService(new Intent(app, service), connection, Context.BIND_AUTO_CREATE);
        connections.add(connection);
        idle();
        // Throws IndexOutOfBoundsException if no connection arrived during idle.
        return bound.get(0);
    }

    /** Runs the services that were started, and what they start, until none is left. */
    private void settle() {
        runStartedServices(app, audio, cache);
    }

    private void later(int millis) {
        // Moves the main looper's clock forward by millis, running everything posted for that
        // span, such as blinking and layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        // The item comes from the screen's own toolbar menu, so its checked state is the one the
        // screen set.
        screen.onOptionsItemSelected(toolbarMenu(screen).findItem(id));
        settle();
    }

    private void select(ContextMenu menu, int group) {
        choose(menu, group);
        settle();
    }

    // Selects the item, leaving what it starts unrun
    private void choose(ContextMenu menu, int group) {
        // chooseGroup picks the item of that group; idle runs the main-thread work it posts.
        chooseGroup(screen, menu, group);
        idle();
    }

    private Dialog trackInfo(int position) {
        Dialog shown = ShadowDialog.getLatestDialog();
        // A dialog left by an earlier call is closed first, so the dialog returned is the one just
        // opened.
        if (shown != null) {
            ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Android prepares a managed dialog on every show; Robolectric only when it creates one
            screen.removeDialog(2);
        }
        // Group 6 on the row's menu opens the track-info dialog returned below.
        select(contextMenu(screen, position), 6);
        return ShadowDialog.getLatestDialog();
    }
}
