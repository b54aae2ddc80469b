/*
 * Drives the playlist manager IntentServices and checks the local broadcasts they send for expand,
 * save, load and cancel actions, along with the status and current playlist they leave behind. A
 * receiver registered for a manager prefix's broadcast actions collects the intents into a shared
 * list. takeBroadcasts idles the main looper, turns each intent into its action's last segment
 * plus any STATUS extra, and clears the list, so each handle call sees only its own broadcasts.
 * setUp resets the static current playlist and tearDown unregisters the receiver.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every test saves and loads this one name, given in the FILENAME extra; the first test finds
     * it through getFileStreamPath.
     */
    private static final String FILE = "Audio591574_playlist.json";
    /**
     * Extra keys are this prefix plus a name, such as EXTRA + "FILENAME", and the STATUS extra
     * read back uses it too.
     */
    private static final String EXTRA = "com.evvolix.musica.PlaylistManager.extra.";
    /**
     * Each name is listened for as prefix + "broadcast." + name.
     */
    private static final String[] BROADCASTS = {
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /**
     * The receiver adds to this list and takeBroadcasts empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private Application app;
    private Audio591574_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        Audio591574_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildIntentService(Audio591574_PlaylistManager.class).create().get();
        listen(Audio591574_PlaylistManager.getPrefix());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The receiver can be registered for several prefixes at once, and each call adds one more
     * filter.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // A filter matches an intent only if it lists all of the intent's categories, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The template that a screen hands its manager before an expansion: no tracks yet. */
    private static Playlist template(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // For example, "Audio591574" gives the path "Audio591574/playlist_1030927_794668_591574",
        // since substring(5) drops the leading "Audio".
        expander.playlistPath = screen + "/playlist_1030927_794668_" + screen.substring(5);
        expander.activityClassName = "com.evvolix.musica." + screen;
        return expander.build();
    }

    private static Intent intent(String prefix, String action) {
        // For example, action "LOAD" gives prefix + "action.LOAD" with FILENAME set to FILE.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The 591574 screen's four arrays, to expand and save under FILE. */
    private static Intent expandIntent(String prefix) {
        // SAVE_AFTER_EXPANDING is why an expansion is answered with PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        return intent(prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591574_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591574_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591574_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591574_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> handle(Intent intent) {
        // This calls onHandleIntent directly on the instance from setUp, on the test thread.
        manager.onHandleIntent(intent);
        return takeBroadcasts();
    }

    private <T extends IntentService> List<String> handle(Class<T> managerClass, Intent intent) {
        // Each call builds and creates a new instance of the given class, so only static state
        // carries over between calls.
        Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
        return takeBroadcasts();
    }

    /** Each as its name, with the status it carries. */
    private List<String> takeBroadcasts() {
        // Local broadcasts reach the receiver through the main looper, so it is idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            // For example, an action ending ".broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + " " + status : name);
        }
        broadcasts.clear();
        return names;
    }

    private PlaylistStatus status() {
        return Audio591574_PlaylistManager.getStatus(app);
    }

    @Test
    public void expandsTheTemplateAndSavesIt() {
        String prefix = Audio591574_PlaylistManager.getPrefix();
        // The trackless template is set as current before EXPAND, and afterwards the current
        // playlist holds the four tracks with folder Audio591574.
        Audio591574_PlaylistManager.setCurrentPlaylist(template("Audio591574"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(prefix)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio591574_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Audio591574", expanded.folder);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBackFresh() {
        String prefix = Audio591574_PlaylistManager.getPrefix();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.evvolix.musica.Audio591574", "Tones");
        // This playlist is built from plain arrays instead of resources: a single asset track.
        Audio591574_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"tone_a4.wav"},
                new String[] {"Tone A4"}, new String[] {""}, new String[] {"asset"}).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent(prefix, "SAVE")));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist means the LOAD result can only come from the saved file.
        Audio591574_PlaylistManager.setCurrentPlaylist(null);
        // Without a max age, a file up to a day old is fresh.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent(prefix, "LOAD")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio591574_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone A4", loaded.getItem(0).title);
    }

    @Test
    public void reportsAMissingOrStaleFileAsNotLoaded() throws Exception {
        String prefix = Audio591574_PlaylistManager.getPrefix();
        // Nothing has written FILE in this test yet, so the reason comes back in the STATUS extra.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent(prefix, "LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        new Playlist.PlaylistLoader(template("Audio591574")).write(app, FILE);
        // The sleep makes the file older than the 1 ms max age given below; an age of 0 would
        // still count as fresh.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                handle(intent(prefix, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Audio591574_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void afterCancelALoadReportsCancellation() throws Exception {
        String prefix = Audio591574_PlaylistManager.getPrefix();
        Playlist template = template("Audio591574");
        new Playlist.PlaylistLoader(template).write(app, FILE);
        // CANCEL goes through onStartCommand and makes the service stop itself. The LOAD that
        // follows on the same instance reports CANCELLED_LOADING even though the file exists, and
        // it leaves no current playlist.
        manager.onStartCommand(intent(prefix, "CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(intent(prefix, "LOAD")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio591574_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void theOtherManagersExpandSaveAndLoadToo() {
        // Each manager has its own names for the static playlist setter and the prefix getter, and
        // each gets its template before it expands.
        Audio591582_PlaylistManager.setCachedPlaylist(template("Audio591582"));
        answersExpandSaveAndLoad(Audio591582_PlaylistManager.class, Audio591582_PlaylistManager.getPrefix(),
                Audio591582_PlaylistManager.createLoadIntent(app, FILE));
        Audio591583_PlaylistManager.setLoadedPlaylist(template("Audio591583"));
        answersExpandSaveAndLoad(Audio591583_PlaylistManager.class, Audio591583_PlaylistManager.getActionPrefix(),
                Audio591583_PlaylistManager.createLoadIntent(app, FILE));
        Audio591588_PlaylistManager.setCurrentPlaylist(template("Audio591588"));
        answersExpandSaveAndLoad(Audio591588_PlaylistManager.class, Audio591588_PlaylistManager.getPrefixBase(),
                Audio591588_PlaylistManager.createLoadIntent(app, FILE));
        Audio591592_PlaylistManager.setCurrentPlaylist(template("Audio591592"));
        answersExpandSaveAndLoad(Audio591592_PlaylistManager.class, Audio591592_PlaylistManager.getActionPrefix(),
                Audio591592_PlaylistManager.createLoadIntent(app, FILE));
    }

    private <T extends IntentService> void answersExpandSaveAndLoad(Class<T> managerClass, String prefix, Intent load) {
        listen(prefix);
        // The prefix is the assertion message, so a failure names the manager.
        assertEquals(prefix, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(managerClass, expandIntent(prefix)));
        assertEquals(prefix, Arrays.asList("PLAYLIST_LOADED"), handle(managerClass, load));
        // Unregistering drops all of this receiver's filters, setUp's included, so the next call's
        // listen starts from only its own prefix.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
