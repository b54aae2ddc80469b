/*
 * Drives AudioService directly through onStartCommand, with MediaInfo installed so that
 * Robolectric's MediaPlayer reports the real duration of each WAV tone and fails on an unreachable
 * URL. The receiver reduces each local broadcast to its playback state, or to the action suffix
 * such as ERROR, and takeBroadcasts empties that list so each assertion sees only what the latest
 * commands produced. send idles the main looper after every command so player callbacks and
 * broadcasts run, and idleFor moves the clock ahead to reach a track's completion.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The screen's activity class name, used both as the playlist id and as the component the
     * notification opens.
     */
    private static final String ID = "com.evvolix.musica.Audio591574";
    /** Each tone asset holds one second of sound. */
    private static final Duration TONE = Duration.ofMillis(1000);

    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("com.evvolix.musica.extra.STATE");
            // A STATE_CHANGED broadcast is recorded by its STATE extra, and any other broadcast by
            // its action without the common prefix, so an error becomes "ERROR".
            broadcasts.add(state != null ? state : intent.getAction().replace("com.evvolix.musica.broadcast.", ""));
        }
    };

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // Must run in every test before a player is created, because Robolectric resets the
        // provider between tests.
        MediaInfo.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evvolix.musica.broadcast.STATE_CHANGED");
        filter.addAction("com.evvolix.musica.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but never started through the controller; each command goes straight to
        // onStartCommand in send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The managers' hooks reach the running service: none is left for the next tests.
        service.onDestroy();
    }

    /** The 591574 screen's own list: two tones, a remote file and a live stream. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistPath = "Audio591574/playlist_1030927_794668_591574";
        expander = expander.withResources(app, R.array.Audio591574_track_files, R.array.Audio591574_track_titles,
                R.array.Audio591574_track_descriptions, R.array.Audio591574_track_types);
        // The notification's content intent opens this class, which the first test checks.
        expander.activityClassName = ID;
        return expander.build();
    }

    /** Two tones only, so the second is the last. */
    private Playlist twoTones(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Tones");
        expander.repeatMode = repeatMode;
        // Four parallel arrays give the file, title, description and type of each track, in
        // playlist order.
        return expander.expand(new String[] {"tone_a4.wav", "tone_c5.wav"}, new String[] {"Tone A4", "Tone C5"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int trackIndex) {
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.evvolix.musica.extra.TRACK_INDEX", trackIndex));
    }

    private void send(Intent intent) {
        // The start id is always 1; idling the main looper then runs the preparation and state
        // broadcasts the command posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeBroadcasts() {
        // Copied before clearing, so the returned list is not changed by later broadcasts.
        List<String> taken = new ArrayList<String>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void playsPausesSkipsAndStopsAScreensPlaylist() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);

        // Index 1 is the second tone, whose one second of WAV data gives the 1000 ms duration
        // asserted below.
        play(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), takeBroadcasts());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Tone C5", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying() && !service.isStreaming());
        // The notification opens the playlist's screen, saying so.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction());
        assertEquals(Arrays.asList("Paused"), takeBroadcasts());
        // Playing the paused index again resumes it: there is no Preparing state this time.
        play(1);
        assertEquals("resumes the paused track", Arrays.asList("Playing"), takeBroadcasts());

        send(service.getPreviousAction());
        assertEquals(Arrays.asList("Preparing", "Playing"), takeBroadcasts());
        assertEquals(0, playlist.getCurrentIndex());
        // Two steps forward from index 0 reach index 2, which is the live stream.
        send(service.getNextAction());
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        takeBroadcasts();

        send(service.getStopAction());
        assertEquals(Arrays.asList("Stopped"), takeBroadcasts());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After a stop, the position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playWithoutATrackStartsAtTheFirst() {
        Playlist playlist = twoTones(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        // A track index of -1 selects no track, and the service starts at index 0.
        play(-1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private Playlist completeLastTrack(Playlist.RepeatMode repeatMode) {
        Playlist playlist = twoTones(repeatMode);
        service.setPlaylist(playlist);
        play(1);
        takeBroadcasts();
        // Moves the clock ahead by the tone's length, so the player reports that the last track
        // has completed.
        shadowOf(Looper.getMainLooper()).idleFor(TONE);
        return playlist;
    }

    @Test
    public void completionStopsAfterTheLastTrackWithoutRepeat() {
        Playlist playlist = completeLastTrack(Playlist.RepeatMode.OFF);
        assertEquals(Arrays.asList("Stopped"), takeBroadcasts());
        // Without repeat, completing the last track leaves no current index.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void completionStartsOverWithRepeatAll() {
        Playlist playlist = completeLastTrack(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completing the last track goes back to index 0 and prepares it again.
        assertEquals(Arrays.asList("Preparing", "Playing"), takeBroadcasts());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void unreachableTrackStopsWithAnError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Missing");
        // Nothing listens on port 1.
        service.setPlaylist(expander.expand(new String[] {"http://localhost:1/missing.wav"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"remote"}).build());
        play(0);
        // MediaInfo schedules the failure 1 ms after the start, so 10 ms is enough for it to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        List<String> states = takeBroadcasts();
        // Stopped first, so that the error message stays on show.
        assertEquals(Arrays.asList("Stopped", "ERROR"), states.subList(states.size() - 2, states.size()));
        assertTrue(service.isStopped());
    }

    /** A PLAY sent after a download, with no playlist in the service: it loads the list, then plays. */
    @Test
    public void deferredPlayPlaysOnceItsPlaylistIsLoaded() throws Exception {
        Playlist saved = twoTones(Playlist.RepeatMode.OFF);
        // The saved list is written to the file that the load intent below names.
        new Playlist.PlaylistLoader(saved).write(app, "Audio591574_playlist.json");
        Intent load = Audio591574_PlaylistManager.createLoadIntent(app, "Audio591574_playlist.json");
        Intent play = new Intent("com.evvolix.musica.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.evvolix.musica.extra.TRACK_INDEX", 1);
        play.putExtra("com.evvolix.musica.extra.PLAYLIST_ID", ID);
        play.putExtra("com.evvolix.musica.extra.TITLE", "Tone C5");
        play.putExtra("com.evvolix.musica.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);

        // The PLAY is held back, and the playlist load intent is sent in its place.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertEquals("", service.getNowPlayingText());
        // Neither another screen's playlist nor the expansion template is taken for it.
        Playlist other = twoTones(Playlist.RepeatMode.OFF);
        other.id = "com.evvolix.musica.Audio591582";
        // The id differs from the PLAY's PLAYLIST_ID, so this list is ignored.
        AudioService.onPlaylistLoaded(other);
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(ID, "Tones").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());

        Audio591574_PlaylistManager manager = Robolectric.buildIntentService(Audio591574_PlaylistManager.class)
                .create().get();
        // Runs the load on the test thread; the loaded list has the matching id, so the held-back
        // PLAY of index 1 starts.
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C5", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing"), takeBroadcasts());
    }
}
