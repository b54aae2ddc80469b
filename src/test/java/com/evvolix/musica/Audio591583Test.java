/*
 * Robolectric tests for the Audio591583 screen. Unlike Audio591582Test, they create AudioService
 * and AudioCacheService themselves and answer the screen's binds with them through serveBinds.
 * AsyncTasks go to a PausedExecutorService, so background work runs only inside idle(). idle()
 * runs those tasks and the main looper in turns, passes each AudioService start intent to
 * onStartCommand and keeps other started intents in started, until nothing is left queued. Each
 * test calls open() itself, after setting app ops, storage or another playlist as it needs.
 * tearDown destroys the screen and both services so their receivers stop before the next test,
 * then shuts the executor down.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evvolix.musica.ScreenHarness.row;
import static com.evvolix.musica.ScreenHarness.serveBinds;
import static com.evvolix.musica.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvolix.musica.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Radio screen (two tones and a live stream) run in the host from the launcher's intent, bound to a real
 * AudioService and AudioCacheService; what it starts the playback service with is given to that service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591583Test {

    /**
     * Tasks wait here until runAll, so a test can check whether anything was queued.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio591583> controller;
    private Audio591583 screen;
    /** The other services the screen started. */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void setUp() {
        MediaInfo.install();
        // Set before any screen exists, so every AsyncTask of the screen lands in background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        // Only created: the screen reaches these through serveBinds, and tearDown destroys them by
        // hand.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        serveBinds(app, audio, cache);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen and the services unregister their receivers.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        cache.onDestroy();
        audio.onDestroy();
        background.shutdownNow();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio591583.class,
                new Intent().setClassName(app, "com.evvolix.musica.Audio591583")).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the background tasks and the looper, giving the playback service what the screen started it with. */
    private void idle() {
        // Running an intent or the looper can queue new background work, such as a status page
        // fetch, so the loop repeats until none is left.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    // The flags and start id are fixed at 0 and 1, whatever the intent.
                    audio.onStartCommand(intent, 0, 1);
                    // The looper runs after each intent so the service's broadcasts reach the
                    // screen before the next one.
                    shadowOf(Looper.getMainLooper()).idle();
                } else {
                    started.add(intent);
                }
            }
        } while (background.hasQueuedTasks());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and gives the entries of the context menu that opens. */
    private List<String> contextMenu(int position) {
        // This screen's context menu is an AlertDialog list, read through its ListView rather than
        // a menu builder.
        row(screen, position).performLongClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and taps an entry of its context menu, leaving what that starts to run. */
    private void choose(int position, String entry) {
        int i = contextMenu(position).indexOf(entry);
        assertTrue(entry, i >= 0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Nothing is idled here, so a test can look at the queue before the choice's background
        // work runs; pick idles afterwards.
        items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
    }

    private void pick(int position, String entry) {
        choose(position, entry);
        idle();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksTellsOfOneAndGoesUpToIt() {
        open();
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals("Tone F4", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Stand-in Radio", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        // The idle service took this screen's playlist; no podcast entry, so nothing to refresh.
        assertEquals("com.evvolix.musica.Audio591583", audio.getPlaylist().id);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // A tone has no tags: its info is its title and description.
        pick(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone F4", text(info, R.id.title_text));
        assertEquals("A steady tone at 349 Hz.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsATappedRowWithTheControlsFollowingTheService() {
        open();
        row(screen, 0).performClick();
        idle();
        assertEquals("Tone F4", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The share names the current tone, with no address, in the chooser's EXTRA_TEXT.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone F4",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        idle();
        assertEquals(600, audio.getCurrentPosition());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Next from a paused tone moves to Tone G4 and plays it.
        click(R.id.next);
        assertEquals("Tone G4", text(screen, R.id.track_title));
        assertTrue(audio.isPlaying());

        // The control bar's stop, then play again and the menu's stop.
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Play after stop starts Tone G4 again, the track that was current, not the first row.
        click(R.id.play);
        assertEquals("Tone G4", text(screen, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowsMenuPlaysPausesStopsAndResetsATrackAndTheCacheFollows() {
        open();
        // Skip to this track plays row 1 at once.
        pick(1, "Skip to this track");
        assertEquals("Tone G4", text(screen, R.id.track_title));
        List<String> entries = contextMenu(1);
        assertTrue(entries.containsAll(Arrays.asList("Pause", "Stop", "Reset position")));
        // Tones are bundled, so there is nothing to download.
        assertFalse(entries.contains("Download"));

        pick(1, "Pause");
        assertTrue(audio.isPaused());
        // Position and cached progress are set directly, so the reset is seen to clear both to 0.
        audio.seekTo(600);
        cache.updateProgress("tone_g4.wav", 600);
        pick(1, "Reset position");
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getCacheItem("tone_g4.wav").progress);
        // Started again, the screen brings the cache in line with the playback.
        controller.stop();
        controller.start();
        idle();
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getCacheItem("tone_g4.wav").status);
        pick(1, "Stop");
        assertTrue(audio.isStopped());
    }

    @Test
    public void showsAndSharesTheLiveStreamAndAsksAFailingStatusPageOnlyOnce() throws Exception {
        // Started here and stopped in finally, so a failing assertion does not leave the port
        // held.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            open();
            pick(2, "Track info");
            Dialog status = ShadowDialog.getLatestDialog();
            assertTrue(text(status, R.id.title_text).startsWith("Stand-in Radio"));
            assertTrue(text(status, R.id.shoutcast_text).startsWith("Stream is online"));
            assertEquals("A live stream of tones.", text(status, R.id.description_text));
            pick(2, "Share");
            // A stream is shared with its address.
            assertEquals("Listening to Stand-in Radio http://localhost:8765/stream",
                    shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.stop();
        }

        // A new screen, as Robolectric prepares a managed dialog only when it first creates it.
        controller.pause().stop().destroy();
        open();
        pick(2, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        // A failed fetch hides the status section.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The stream whose status page failed is not asked again.
        choose(2, "Track info");
        assertFalse(background.hasQueuedTasks());

        // Nor can it be played with its server gone.
        idle();
        // Playing the stream also fails; 10 ms on the looper clock let the failure reach the
        // title.
        row(screen, 2).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("Unable to play Stand-in Radio", text(screen, R.id.track_title));
    }

    @Test
    public void setsAToneAsAlarmSoundOnceBothPermissionsAreGivenButNotTheStream() {
        // Storage is mounted, so only the two permissions stand in the way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED refuses write settings, as MODE_ERRORED does in the other test.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        open();
        pick(0, "Set as alarm sound");
        // button1 is the dialog's positive button, which opens the settings screen for this
        // package.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evvolix.musica", settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The returned result makes the screen ask for storage next.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is passed back with the request's own code and permissions.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The set-sound intent is the last other service started.
        Intent setSound = started.remove(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), setSound.getComponent().getClassName());
        // Run by hand here, it inserts the tone into the media store under its title and sets it
        // as the default alarm.
        Robolectric.buildIntentService(SetRingtoneService.class, setSound).create().handleIntent();
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals("Tone F4", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // A live stream is refused with a toast.
        pick(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavesAnotherScreensPlaybackAloneUntilARowIsPlayed() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.playlistPath = "Audio591574/playlist_1030927_794668_591574";
        // A playlist of another screen, built from its resources, is handed to the service and
        // played before this screen opens.
        other = other.withResources(app, R.array.Audio591574_track_files, R.array.Audio591574_track_titles,
                R.array.Audio591574_track_descriptions, R.array.Audio591574_track_types);
        other.activityClassName = "com.evvolix.musica.Audio591574";
        Playlist playing = other.build();
        audio.setPlaylist(playing);
        audio.onStartCommand(new Intent(audio.getPlayAction())
                .putExtra("com.evvolix.musica.extra.TRACK_INDEX", 0), 0, 1);
        open();
        // The screen does not show another screen's track, and its rows offer Play rather than the
        // playing track's entries.
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(R.id.play));
        List<String> entries = contextMenu(0);
        assertTrue(entries.contains("Play"));
        assertFalse(entries.contains("Skip to this track") || entries.contains("Pause"));
        // Next only moves this screen's selection.
        click(R.id.next);
        assertTrue(row(screen, 0).isActivated());
        // Next moved only the selection: the service keeps the other playlist.
        assertEquals(playing, audio.getPlaylist());

        // Play from the menu hands the service this screen's playlist and starts its first tone.
        pick(0, "Play");
        assertEquals("com.evvolix.musica.Audio591583", audio.getPlaylist().id);
        assertEquals("Tone F4", text(screen, R.id.track_title));
    }

    @Test
    public void keepsShuffleAndRepeatAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        // Two taps on repeat: the first repeats the current song, the second all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // Shuffle is then turned off from the menu, so the restart must keep a mix of off and
        // repeat-all.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();

        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Prepared again so the checks show the modes restored on the new screen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }
}
