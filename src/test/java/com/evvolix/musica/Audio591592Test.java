/*
 * Drives the Audio591592 screen end to end under Robolectric, against the StandInServer started
 * once for the class. setUp creates real AudioService and AudioCacheService instances and hands
 * them to serveBinds, so the screen's binds reach them. open() builds the screen with the
 * launcher's intent, then run() executes every service it started, and any those start in turn,
 * recording each action in started. click, select and choose all end with run(), so the services'
 * replies reach the screen before a test asserts. tearDown destroys the screen and services and
 * clears static cache and playlist state so one test cannot leak into the next.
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
import static com.evvolix.musica.ScreenHarness.runStartedServices;
import static com.evvolix.musica.ScreenHarness.runTasksInPlace;
import static com.evvolix.musica.ScreenHarness.serveBinds;
import static com.evvolix.musica.ScreenHarness.sharedText;
import static com.evvolix.musica.ScreenHarness.text;
import static com.evvolix.musica.ScreenHarness.toolbarMenu;
import static com.evvolix.musica.ScreenHarness.contextMenu;
import static com.evvolix.musica.ScreenHarness.rowTitles;
import static org.robolectric.Shadows.shadowOf;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvolix.musica.stubs.StandInServer;

import org.json.JSONObject;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio591592 screen opened the way the launcher opens it, with the playback and cache services bound for
 * real and every service it starts run, against the stand-in server. Its list holds one track of each type: the
 * podcast feed is expanded by its manager into three episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591592Test {

    /**
     * Tests append "action.EXPAND" or "action.LOAD" to this prefix and look the result up in
     * started, e.g. MANAGER + "action.LOAD" is
     * "com.evvolix.musica.Audio591592.PlaylistManager.action.LOAD".
     */
    private static final String MANAGER = "com.evvolix.musica.Audio591592.PlaylistManager.";
    /**
     * The track in row 1; the same string keys the cache, the tag metadata and the end of the
     * shared text.
     */
    private static final String SONG = "http://localhost:8765/audio/song2.wav";

    /**
     * Static because it is started once per class;
     * doesNotAskAgainForAStreamWhoseStatusCouldNotBeRead stops it and assigns a new one, which
     * stopServer then stops.
     */
    private static StandInServer server;

    private Application app;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    /**
     * Both this and screen stay null until a test calls open(), which is why tearDown checks
     * screen first.
     */
    private ActivityController<Audio591592> controller;
    private Audio591592 screen;
    /** The actions of the services started, in order. */
    private final List<String> started = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        MediaInfo.install();
        app = RuntimeEnvironment.getApplication();
        runTasksInPlace();
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Needs both services created first, since their instances are what the screen's binds are
        // given.
        serveBinds(app, player.get(), cache.get());
    }

    /** LocalBroadcastManager outlives the test: the screen and the services take their receivers out of it. */
    @After
    public void tearDown() {
        // Skipped when no test opened the screen, or when it is already destroyed, so destroy
        // never runs twice.
        if (screen != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        // The cache entry and the current playlist are static, so without clearing them the next
        // test would start with this test's cache and list.
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio591592_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the screen as the launcher does and lets it load its playlist. */
    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // whatever it started while opening is queued for run().
        controller = Robolectric.buildActivity(Audio591592.class,
                new Intent().setClassName(app, Audio591592.class.getName())).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services started so far, and those they start, until none is left, noting their actions. */
    private void run() {
        // runStartedServices returns the intents it handled in order; an intent with no action
        // adds null to started.
        for (Intent intent : runStartedServices(app, player.get(), cache.get())) {
            started.add(intent.getAction());
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }


    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private MenuItem menuItem(int id) {
        return toolbarMenu(screen).findItem(id);
    }

    private void select(int id) {
        screen.onOptionsItemSelected(menuItem(id));
        run();
    }

    /**
     * The visibility check comes first, so a field the dialog hid fails the test instead of
     * yielding leftover text.
     */
    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Robolectric prepares a managed dialog only when it creates it: the next info dialog is made anew. */
    private void closeInfo() {
        // Removing the managed dialog forces the next showDialog to create it again, and so to
        // prepare it with the new track.
        screen.removeDialog(Audio591592.INFO_DIALOG);
    }

    /** The row as the list shows it now. */
    private View row(int position) {
        // A measure and layout pass at 480 by 2000 px makes the RecyclerView bind and place its
        // rows, so the activation state read from a row is the current one.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 2000);
        return ScreenHarness.row(screen, position);
    }

    /** Picks the entry of the group from the row's context menu. */
    private void choose(int position, int group) {
        // chooseGroup selects the item of the given group from the row's context menu; run() then
        // lets the services act on it.
        chooseGroup(screen, contextMenu(screen, position), group);
        run();
    }

    @Test
    public void opensWithThePodcastExpandedByItsManagerAndRefreshesIt() {
        open();
        // Three rows come from the screen's own list; the podcast feed is expanded into the three
        // episodes after them, six rows in all.
        assertEquals(Arrays.asList("Tone E5", "Song 2", "Stand-in Radio", "Episode 1", "Episode 2", "Episode 3"), rowTitles(screen));
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertTrue(started.contains(MANAGER + "action.EXPAND"));

        // Refresh expands the feed again; the spinner turns until the manager is done
        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Checked before run(), while the expand request is still queued; once the manager has run
        // the spinner collapses.
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, rowTitles(screen).size());
    }

    @Test
    public void playsAnEpisodeAndFollowsTheControls() {
        open();
        // While the service holds another screen's list, next and previous only move this list's current row
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        // Marks the service's list as belonging to another screen, so next and prev below must not
        // play from it.
        other.activityClassName = "com.evvolix.musica.Audio591582";
        player.get().setPlaylist(other.withResources(app, R.array.Audio591582_track_files,
                R.array.Audio591582_track_titles, R.array.Audio591582_track_descriptions,
                R.array.Audio591582_track_types).build());
        // From no current row, two nexts land on row 1 and one prev returns to row 0, with nothing
        // played.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());

        row(3).performClick();
        run();
        assertEquals("Episode 1", text(screen, R.id.track_title));
        // Episode 1 is one second long, so its total time reads "0:01".
        assertEquals("0:01", text(screen, R.id.time_total));
        assertTrue(player.get().isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; idle() runs the main looper so the seek to 500 ms
        // reaches the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, player.get().getCurrentPosition());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("Episode 2", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Episode 1", text(screen, R.id.track_title));

        select(R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void keepsItsListAndModesAcrossARestart() {
        open();
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        select(R.id.shuffle_mode_on);
        // The menu's checked states are set in onPrepareOptionsMenu, so it is called before the
        // items are read.
        screen.onPrepareOptionsMenu(toolbarMenu(screen));
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        controller.pause().stop().destroy();
        // Lets the services finish what the screen's teardown started before the second open.
        run();

        // Only the actions of the second open are kept, so the EXPAND check sees no request from
        // the first.
        started.clear();
        open();
        // The saved list is read back, not expanded again, and takes the modes
        assertTrue(started.contains(MANAGER + "action.LOAD"));
        assertFalse(started.contains(MANAGER + "action.EXPAND"));
        assertEquals(6, rowTitles(screen).size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
    }

    @Test
    public void sharesATrackWithItsYearAndWhatIsPlaying() throws Exception {
        open();
        // A saved list whose second track has tags
        controller.pause().stop().destroy();
        run();
        File file = new File(app.getFilesDir(), "Audio591592_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // items[1] is Song 2; the album, artist and year added here are read back when the screen
        // opens again.
        JSONObject song = json.getJSONArray("items").getJSONObject(1);
        song.put("album", "Tones").put("artist", "The Stand-ins").put("year", "2001");
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        open();

        select(R.id.share);
        // With no track chosen or playing the share text names only the app.
        assertEquals("Listening to Musica", sharedText(screen));
        choose(1, Audio591592.SHARE_MENU_GROUP);
        // A track shared from its context menu carries its tags in parentheses before its URL.
        assertEquals("Listening to Song 2 (Tones, The Stand-ins, 2001) " + SONG, sharedText(screen));

        screen.onItemClick(1);
        run();
        select(R.id.share);
        // The toolbar share of the playing track gives title and URL but no tags.
        assertEquals("Listening to Song 2 " + SONG, sharedText(screen));
    }

    @Test
    public void showsTrackInfoForEachKindOfTrack() {
        // Metadata is keyed by the data source built from the URL, so only a retriever opened on
        // SONG sees the artist and year; no album is set, so the album field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG), METADATA_KEY_YEAR, "2024");
        open();

        choose(1, Audio591592.INFO_CONTEXT_MENU_GROUP);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song 2", dialogText(dialog, R.id.title_text));
        assertEquals("The Tones", dialogText(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("2024", dialogText(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo();

        choose(0, Audio591592.INFO_CONTEXT_MENU_GROUP);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone E5", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A steady tone at 659 Hz.", dialogText(dialog, R.id.description_text));
        closeInfo();

        choose(2, Audio591592.INFO_CONTEXT_MENU_GROUP);
        dialog = ShadowDialog.getLatestDialog();
        // The title of the stream tells what is on the air
        assertTrue(dialogText(dialog, R.id.title_text).matches("Stand-in Radio\n\n(episode|song)\\d"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
    }

    @Test
    public void doesNotAskAgainForAStreamWhoseStatusCouldNotBeRead() throws IOException {
        open();
        // With the server down the status lookup fails; finally restarts it even if choose throws,
        // so later tests and stopServer still have one.
        server.stop();
        try {
            choose(2, Audio591592.INFO_CONTEXT_MENU_GROUP);
        } finally {
            server = StandInServer.start(StandInServer.PORT);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Stand-in Radio", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // The server is back, but the stream is not asked again
        choose(2, Audio591592.INFO_CONTEXT_MENU_GROUP);
        // The status field stays hidden because the stream is not asked again after its failed
        // lookup.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsASoundOnceAllowedButNotALiveStream() {
        // Storage is reported mounted so the sound can be written out once storage is allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Settings can't be written yet: the user is sent to allow it first
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, Audio591592.NOTIFICATION_CONTEXT_MENU_GROUP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the right before delivering the result lets the screen go on, and it then asks
        // for storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // then to allow storage
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        // The notification sound is set only after both the settings right and storage were
        // granted and the services ran.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        choose(2, Audio591592.ALARM_CONTEXT_MENU_GROUP);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The refused live stream leaves the alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsDeletesAndPlaysFromTheCache() {
        open();
        // Row 2 is the live stream, which offers no caching; row 1 can be cached but has nothing
        // to delete yet.
        assertFalse(groups(contextMenu(screen, 2)).contains(Audio591592.CACHE_CONTEXT_MENU_GROUP));
        List<Integer> song = groups(contextMenu(screen, 1));
        assertTrue(song.contains(Audio591592.CACHE_CONTEXT_MENU_GROUP));
        assertFalse(song.contains(Audio591592.DELETE_CACHE_CONTEXT_MENU_GROUP));

        choose(1, Audio591592.CACHE_CONTEXT_MENU_GROUP);
        AudioCacheService cacheService = cache.get();
        assertTrue(cacheService.isCached(SONG));
        assertTrue(new File(cacheService.getFilePath(SONG)).isFile());
        choose(1, Audio591592.DELETE_CACHE_CONTEXT_MENU_GROUP);
        assertFalse(cacheService.isCached(SONG));
        // Once the cached copy is deleted, the delete entry leaves the row's menu.
        assertFalse(groups(contextMenu(screen, 1)).contains(Audio591592.DELETE_CACHE_CONTEXT_MENU_GROUP));

        // Download and play: the track plays once it is downloaded
        choose(4, Audio591592.DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP);
        assertTrue(cacheService.isCached("http://localhost:8765/audio/episode2.wav"));
        assertEquals("Episode 2", text(screen, R.id.track_title));
        // While it plays, its row can be paused and stopped, and the others skipped to
        List<Integer> playing = groups(contextMenu(screen, 4));
        // The last four entries of the playing row's menu are its pause, stop, reset-progress and
        // delete-cache entries.
        assertEquals(Arrays.asList(Audio591592.PAUSE_CONTEXT_MENU_GROUP, Audio591592.STOP_CONTEXT_MENU_GROUP,
                Audio591592.RESET_PROGRESS_CONTEXT_MENU_GROUP, Audio591592.DELETE_CACHE_CONTEXT_MENU_GROUP),
                playing.subList(playing.size() - 4, playing.size()));
        // Play from another row's menu switches playback to that row's track.
        choose(0, Audio591592.PLAY_CONTEXT_MENU_GROUP);
        assertEquals("Tone E5", text(screen, R.id.track_title));
    }

    @Test
    public void goesUpToTheLauncherAndHasNoCurrentTrackToGoTo() {
        open();
        select(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The up button is sent as a bare menu item with android.R.id.home; the screen starts
        // HomeActivity and finishes itself.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

}
