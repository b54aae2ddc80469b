/*
 * Robolectric tests drive the Audio591582 screen through its rows, control bar, options menu and
 * row context menus, and check the results on the AudioService and AudioCacheService it is bound
 * to. Before each test, setUp makes sure a StandInServer holds the port, asks Robolectric to bind
 * real services, installs MediaInfo, sets up ScreenHarness to run tasks in place and opens the
 * screen. After each test, tearDown destroys the screen, drops the held binding and clears the
 * cache kept in memory, so nothing reaches the next test. Each user action is followed by
 * runStartedServices, which idles the looper and hands the started intents to the services. The
 * services are read from the screen's private fields by reflection, so the assertions always see
 * the instances the screen is bound to at that moment.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evvolix.musica.ScreenHarness.idle;
import static com.evvolix.musica.ScreenHarness.row;
import static com.evvolix.musica.ScreenHarness.runTasksInPlace;
import static com.evvolix.musica.ScreenHarness.sharedText;
import static com.evvolix.musica.ScreenHarness.text;
import static com.evvolix.musica.ScreenHarness.titles;
import static com.evvolix.musica.ScreenHarness.contextMenu;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evvolix.musica.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Audio591582 screen opened from the launcher's intent, bound to the real AudioService and AudioCacheService,
 * with its two asset tones and two remote songs from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591582Test {

    /**
     * The assertions on sharing and caching expect row 2 of the screen's list to be this address
     * and row 3 to be SONG_2.
     */
    private static final String SONG_1 = "http://localhost:8765/audio/song1.wav";
    private static final String SONG_2 = "http://localhost:8765/audio/song2.wav";
    /**
     * The request code the screen is expected to use when it asks for storage after the
     * write-settings screen returns for a notification sound.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;

    /**
     * Static, so one server serves every test of the class and is stopped once, by stopServer.
     */
    private static StandInServer server;

    private Application app;
    private ActivityController<Audio591582> controller;
    private Audio591582 screen;
    /** A binding of the test's own that keeps AudioService alive across a restart of the screen. */
    private ServiceConnection held;

    /** Started for the first test that finds the port free; one already running serves the same files. */
    private static void serve() throws IOException {
        if (server == null) {
            try {
                // A BindException leaves server null, so each later setUp tries the port again,
                // and stopServer has nothing to stop.
                server = StandInServer.start(StandInServer.PORT);
            } catch (BindException e) {
                // Another stand-in server has the port.
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // Still null when another server held the port; that server is not stopped here.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void setUp() throws IOException {
        serve();
        // Set before the screen opens, so its bindService calls connect to the real service
        // classes; cleared again in tearDown.
        System.setProperty("robolectric.bindRealServices", "true");
        MediaInfo.install();
        runTasksInPlace();
        app = RuntimeEnvironment.getApplication();
        // Opened last, once the server, MediaInfo and task running are in place.
        open();
    }

    @After
    public void tearDown() {
        // Screens and services left alive would keep receiving the next tests' local broadcasts.
        if (!screen.isDestroyed()) {
            // Skipped for a screen the test has already destroyed.
            controller.pause().stop().destroy();
        }
        if (held != null) {
            // Only the restart test sets held; unbinding it lets Robolectric end AudioService.
            app.unbindService(held);
        }
        // Runs the unbind and destroy callbacks before the cache is cleared.
        idle();
        // As in the restart test, this drops the cache kept in memory, so the next test does not
        // start from this test's entries.
        AudioCacheService.putCache("audio_cache.dat", null);
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void playsATappedRowAndFollowsTheServiceWithTheControls() {
        // Four rows: the two tones at 0 and 1, the two remote songs at 2 and 3.
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Song 1", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));

        // A remote song, played from the stand-in server
        row(screen, 2).performClick();
        // The tap only sends a start intent; nothing plays until runStartedServices delivers it.
        runStartedServices();
        assertEquals("Song 1", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertTrue(audioService().isStreaming());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as for a drag; progress 600 reaches
        // the service as position 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        idle();
        assertEquals(600, audioService().getCurrentPosition());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While playback is paused, the current time is hidden once 500 ms pass on the looper
        // clock. It shows again after prev resumes play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // From Song 1, next moves to Song 2, and prev moves back.
        click(R.id.next);
        assertEquals("Song 2", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Song 1", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.stop);
        assertTrue(audioService().isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteSong() {
        // Every asset descriptor is one source here, so the tags are the asset's whichever it is.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        // Metadata is keyed by data source, so a remote song is tagged under its URL.
        tag(DataSource.toDataSource("asset"), "The Tones", "Sine Waves", "2024");
        // No year is added for this song, so the year section is hidden and trackInfo gives null
        // in fourth place.
        tag(DataSource.toDataSource(SONG_2), "The Songs", "Web Tones", null);

        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Tone D4", "The Tones", "Sine Waves", "2024", "A steady tone at 294 Hz."),
                trackInfo());
        // Without this the next choice would show the same dialog unprepared.
        closeTrackInfo();

        // Without the year the song lacks
        choose(3, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Song 2", "The Songs", "Web Tones", null, "A tone at 311 Hz from the web."),
                trackInfo());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemAlone() {
        // An asset the app does not hold
        playlist().getItem(1).uri = "missing.wav";

        choose(1, R.string.audio_context_menu_track_info);
        // Title and description come from the playlist item; the tag sections stay hidden when the
        // asset cannot be read.
        assertEquals(Arrays.asList("Tone E4", null, null, null, "A steady tone at 330 Hz."), trackInfo());
        assertNull(screen.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndRemembersAStreamThatFails() throws IOException {
        // The screen's list holds no live stream: one of its songs is made one, to reach the stream status path.
        AudioItem live = playlist().getItem(3);
        // A LIVE item at the server's /stream path makes the dialog fetch a stream status.
        live.source = AudioItem.Source.LIVE;
        live.uri = "http://localhost:" + StandInServer.PORT + "/stream";
        choose(3, R.string.audio_context_menu_track_info);
        TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        // The status text doubles as the failure message.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Stream is online\n"));
        closeTrackInfo();

        // Port 0 lets the system pick a free port; closing the socket at once leaves an address
        // where nothing is expected to listen, so the status request fails.
        ServerSocket nobody = new ServerSocket(0);
        nobody.close();
        live.uri = "http://localhost:" + nobody.getLocalPort() + "/stream";
        choose(3, R.string.audio_context_menu_track_info);
        // The screen keeps the failing address in lastBadHtml.
        assertEquals(live.uri, screen.lastBadHtml);
        // With the status failed, only the item's title and description show.
        assertEquals(Arrays.asList("Song 2", null, null, null, "A tone at 311 Hz from the web."), trackInfo());
    }

    @Test
    public void sharesARemoteSongWithItsAddressAndWhatIsPlaying() {
        // A remote song is shared with its title followed by its address.
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Song 1 " + SONG_1, sharedText(screen));

        // Nothing current yet: the app's name
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Musica", sharedText(screen));

        // Once a tone plays, the options-menu share names the current track, with no address after
        // it.
        row(screen, 0).performClick();
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone D4", sharedText(screen));
    }

    @Test
    public void setsANotificationSoundOnceSettingsAndStorageMayBeWritten() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write settings refused, the screen first shows a dialog whose positive button opens
        // the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Allowed now, the returned result makes the screen ask for the storage permission next.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(MENU_GROUP_SET_NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Storage may be written, but there is none: nothing is set
        grantStorage();
        assertEquals("Unable to set the notification sound: external storage is not available",
                ShadowToast.getTextOfLatestToast());
        // No service was started for the refused attempt.
        assertNull(shadowOf(app).getNextStartedService());

        // Both allowed now: straight to SetRingtoneService
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With both permissions held, the choice starts SetRingtoneService directly, and
        // runStartedServices runs it.
        choose(1, R.string.audio_context_menu_notification_sound);
        runStartedServices();
        // The default notification sound is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsARemoteSongFromTheContextMenuAndDeletesIt() {
        // Tones come with the app, so their menu offers no download.
        assertFalse(titles(contextMenu(screen, 0)).contains("Download"));
        // The full menu of a remote song that is neither cached nor current, in order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Download and play", "Download", "Skip to this track", "Reset position"), titles(contextMenu(screen, 2)));

        choose(2, R.string.audio_context_menu_download);
        // The menu already offers to cancel while the download intent is only queued, before the
        // cache service gets it.
        assertTrue(titles(contextMenu(screen, 2)).contains("Cancel download"));
        runStartedServices();
        assertTrue(cacheService().isCached(SONG_1));
        assertTrue(titles(contextMenu(screen, 2)).contains("Delete download"));

        // Deleting takes the song out of the cache, and the menu loses the entry.
        choose(2, R.string.audio_context_menu_delete_download);
        runStartedServices();
        assertFalse(cacheService().isCached(SONG_1));
        assertFalse(titles(contextMenu(screen, 2)).contains("Delete download"));
    }

    @Test
    public void downloadAndPlayPlaysTheSongOnceDownloadedAndItsRowControlsIt() {
        choose(3, R.string.audio_context_menu_play_and_download);
        runStartedServices();
        assertTrue(cacheService().isCached(SONG_2));
        assertEquals("Song 2", text(screen, R.id.track_title));
        // With Song 2 current, another row's menu offers to skip to that row.
        assertTrue(titles(contextMenu(screen, 0)).contains("Skip to this track"));
        // Entries 7 to 10 of the menu of row 3, now current and cached, where it then offers
        // pause, stop, reset and deletion of the download.
        assertEquals(Arrays.asList("Pause", "Stop", "Reset position", "Delete download"),
                titles(contextMenu(screen, 3)).subList(7, 11));

        // 500 ms of play first, so the reset has a nonzero position to clear; under 100 ms counts
        // as reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        choose(3, R.string.audio_context_menu_reset_position);
        assertTrue(audioService().getCurrentPosition() < 100);
        choose(3, R.string.audio_context_menu_pause);
        runStartedServices();
        assertTrue(audioService().isPaused());
        choose(3, R.string.audio_context_menu_stop);
        runStartedServices();
        assertTrue(audioService().isStopped());
    }

    @Test
    public void aTrackStartsWhereItWasLeftAlsoAfterARestartUntilItsPositionIsReset() {
        // Song 1 plays for 500 ms, then switching to row 0 leaves Song 1 with that position.
        row(screen, 2).performClick();
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        row(screen, 0).performClick();
        runStartedServices();
        // The app ends with its screen: the services save what they keep, and a new process has nothing in memory.
        AudioService audio = audioService();
        // The services are taken before the screen goes, and whatever destroying it starts is
        // delivered to these instances directly.
        AudioCacheService cache = cacheService();
        controller.pause().stop().destroy();
        ScreenHarness.runStartedServices(app, audio, cache);
        // With the memory copy gone, the reopened screen's services must use what was saved.
        AudioCacheService.putCache("audio_cache.dat", null);
        open();

        row(screen, 2).performClick();
        runStartedServices();
        // Song 1 resumes at the position it had before the restart.
        assertTrue(audioService().getCurrentPosition() >= 500);
        row(screen, 0).performClick();
        runStartedServices();
        // The reset of row 2 is made while row 0 plays, so the next tap on row 2 starts it near 0.
        choose(2, R.string.audio_context_menu_reset_position);
        row(screen, 2).performClick();
        runStartedServices();
        assertTrue(audioService().getCurrentPosition() < 100);
    }

    @Test
    public void modesAndThePlayingTrackAreKeptAcrossARestart() {
        // Turn shuffle on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first tap on repeat repeats the current song; the menu item then moves to all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        row(screen, 1).performClick();
        runStartedServices();

        // Playback keeps the service alive on Android; Robolectric ends it with the last binding, so one is held.
        held = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // This binding keeps the same AudioService alive while the screen is destroyed, so the
        // reopened screen binds to it.
        app.bindService(new Intent(app, AudioService.class), held, Context.BIND_AUTO_CREATE);
        controller.pause().stop().destroy();
        open();
        // The reopened screen shows the track the kept service still has, and it checks the modes
        // that service holds.
        assertEquals("Tone E4", text(screen, R.id.track_title));
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
    }

    @Test
    public void shuffleFromATappedRowPlaysEachTrackOnce() {
        row(screen, 0).performClick();
        // This click runs the started services, delivering the play of row 0 and the shuffle
        // together.
        click(R.id.indicator_shuffle);
        // Shuffled while row 0 plays, the order starts with it: a tap on row 2 still leads to it
        row(screen, 2).performClick();
        runStartedServices();
        List<String> played = new ArrayList<String>();
        // Each second on the looper clock lets a track end and the next one start. Five rounds at
        // most: an order that played a track twice would add a fifth title and fail the check
        // below.
        for (int i = 0; i < 5 && !audioService().isStopped(); i++) {
            played.add(audioService().getCurrentItem().title);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runStartedServices();
        }
        // Sorted because the shuffled order varies; the four titles must each appear once.
        Collections.sort(played);
        assertEquals(Arrays.asList("Song 1", "Song 2", "Tone D4", "Tone E4"), played);
    }

    @Test
    public void optionsMenuHasNoRefreshForTheFixedListStopsAndUpGoesToTheLauncher() {
        // The screen's list is fixed, so its options menu has no refresh item.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(screen, 0).performClick();
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audioService().isStopped());
        assertEquals("No track", text(screen, R.id.track_title));

        // Up starts HomeActivity and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void open() {
        // The launcher's intent names the class by string, as the screen would be started from
        // outside.
        Intent launch = new Intent().setClassName(app, "com.evvolix.musica.Audio591582");
        // setup takes the screen through create, start and resume, and the binds it makes during
        // those steps connect real services.
        controller = Robolectric.buildActivity(Audio591582.class, launch).setup();
        screen = controller.get();
        // Delivers whatever the screen started while being opened.
        runStartedServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    private Playlist playlist() {
        // Tests change items of this playlist in place to alter what the screen acts on.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        // Metadata is registered per data source on the retriever shadow. When year is null, no
        // year key is added, so the screen reads none.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        if (year != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Title, artist, album, year and description of the track info dialog; null for a hidden section. */
    private static List<String> trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the last dialog was dismissed or never shown.
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<String>();
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int id : ids) {
            TextView view = (TextView) dialog.findViewById(id);
            // A hidden section gives null, so the lists in the tests can tell hidden from empty
            // text.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    /**
     * Closes the track info dialog. Android prepares a managed dialog each time it is shown, Robolectric only when
     * it creates one, so the dialog is also removed for the next one to be prepared.
     */
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // 2 is the dialog id under which the screen shows track info.
        screen.removeDialog(2);
    }

    /** The system's answer to the storage permission request: granted. */
    private void grantStorage() {
        // Granted in the app first, so a permission check made by the screen in the callback
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The callback answers the screen's last request with its own request code, as the system
        // would.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Long-presses the row and chooses the item of the context menu, which must offer it. */
    private void choose(int position, int title) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        // Looked up by its shown title, so a missing entry gives -1, and the assertion names that
        // title.
        int i = titles(menu).indexOf(screen.getString(title));
        assertTrue(screen.getString(title), i >= 0);
        // The item goes straight to the screen's handler. Only the looper is idled after it; tests
        // call runStartedServices when the choice starts a service.
        screen.onContextItemSelected(menu.getItem(i));
        idle();
    }

    private AudioService audioService() {
        return ReflectionHelpers.getField(screen, "audioService");
    }

    private AudioCacheService cacheService() {
        return ReflectionHelpers.getField(screen, "cacheService");
    }

    /** Hands what the screen started to the services it is bound to, and the rest to their IntentServices. */
    private void runStartedServices() {
        // Idles first, so work the screen posted has started its intents before they are handed
        // on.
        idle();
        ScreenHarness.runStartedServices(app, audioService(), cacheService());
    }
}
