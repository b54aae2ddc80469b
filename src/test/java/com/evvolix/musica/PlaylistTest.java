/*
 * Exercises Playlist, its PlaylistExpander and PlaylistLoader, and AudioItem against each screen's
 * four resource arrays (files, titles, descriptions and types), which are looked up by name. The
 * tests build playlists from resources, write them to app files and read them back, expand a
 * podcast feed served over local HTTP, and step through tracks under each repeat and shuffle mode.
 * build() sets the playlist path, reads the arrays, then sets the activity class name, and the
 * tests expect that name as the playlist id.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import com.evvolix.musica.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * These are the screens whose arrays are read; getIdentifier returns 0 for a name with no
     * resource.
     */
    private static final String[] SCREENS = {"591574", "591582", "591583", "591588", "591592"};

    private final Context context = RuntimeEnvironment.getApplication();

    private int array(String screen, String kind) {
        // For example, array("591574", "files") finds R.array.Audio591574_track_files by name.
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array",
                context.getPackageName());
    }

    private Playlist build(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistPath = "Audio" + screen + "/playlist_1030927_794668_" + screen;
        expander = expander.withResources(context, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types"));
        expander.activityClassName = "com.evvolix.musica.Audio" + screen;
        return expander.build();
    }

    @Test
    public void buildsEachScreenFromItsArrays() throws Exception {
        Resources res = context.getResources();
        for (String screen : SCREENS) {
            Playlist playlist = build(screen);
            String[] files = res.getStringArray(array(screen, "files"));
            String[] types = res.getStringArray(array(screen, "types"));
            assertEquals("com.evvolix.musica.Audio" + screen, playlist.id);
            assertEquals("Audio" + screen, playlist.folder);
            assertEquals(files.length, playlist.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem item = playlist.getItem(i);
                assertEquals(files[i], item.uri);
                assertEquals(types[i], item.type);
                // Only asset items are opened, at folder + "/" + uri, so a missing asset fails the
                // test with an IOException.
                if (item.isAsset()) {
                    context.getAssets().open(playlist.folder + "/" + item.uri).close();
                }
            }
            // Only these two screens are expected to need expanding; the screen is the message, so
            // a failure names it.
            boolean podcast = screen.equals("591588") || screen.equals("591592");
            assertEquals(screen, podcast,
                    Playlist.needsExpanding(context, array(screen, "types"), array(screen, "files")));
        }
    }

    @Test
    public void savesAndReadsBackAPlaylist() throws Exception {
        Playlist playlist = build("591574");
        playlist.title = "Music";
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The loader's timestamp must fall between this time and the end of the read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(context, "test_playlist.json");

        // A loader made without a playlist reads one back: open parses the file and readPlaylist
        // builds the playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.hasSameId(playlist));
        assertTrue(read.hasSameTracks(playlist));
        assertEquals("Music", read.title);
        // The description was never set and comes back as null, not as an empty string.
        assertNull(read.description);
        assertEquals("Audio591574", read.folder);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Tone C5", read.getItem(1).title);
        // Each item's source survives the round trip, so the fourth track reads back as LIVE.
        assertEquals(AudioItem.Source.LIVE, read.getItem(3).source);

        Parcel parcel = Parcel.obtain();
        read.getItem(2).writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed because createFromParcel reads from the current
        // position, which is at the end after writing.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(item.isSameTrack(read.getItem(2)));
        assertEquals("Song 1", item.title);
        assertFalse(item.isSameTrack(AudioItem.empty()));
    }

    @Test
    public void aMissingOrBrokenFileIsNoPlaylist() throws Exception {
        try {
            new Playlist.PlaylistLoader().open(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND for the managers
        }
        OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // An unclosed items array makes open throw and mark the loader failed.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, "broken.json");
            fail();
        } catch (IOException expected) {
            // ERROR_LOADING for the managers
        }
        assertTrue(loader.hasFailed());
    }

    @Test
    public void expandsAPodcastFeedIntoItsEpisodes() throws Exception {
        Resources res = context.getResources();
        String[] files = res.getStringArray(array("591588", "files"));
        String[] titles = res.getStringArray(array("591588", "titles"));
        String[] descriptions = res.getStringArray(array("591588", "descriptions"));
        String[] types = res.getStringArray(array("591588", "types"));
        // The server listens on a fixed port, and the finally block stops it even when an
        // assertion fails.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.evvolix.musica.Audio591588", "Podcast");
            Playlist playlist = expander.expand(files, titles, descriptions, types).build();
            assertEquals("com.evvolix.musica.Audio591588", playlist.id);
            assertEquals("Audio591588", playlist.folder);
            // The five items include the feed's episodes at indexes 2 to 4, and i - 1 turns index
            // 2 into episode 1.
            assertEquals(5, playlist.size());
            assertEquals("tone_b4.wav", playlist.getItem(0).uri);
            for (int i = 2; i < 5; i++) {
                AudioItem episode = playlist.getItem(i);
                assertEquals("Episode " + (i - 1), episode.title);
                assertEquals("http://localhost:8765/audio/episode" + (i - 1) + ".wav", episode.uri);
                assertEquals(AudioItem.Source.REMOTE, episode.source);
                assertNotNull(episode.description);
            }

            String[] missingFeed = {"http://localhost:8765/missing.xml"};
            // A feed that cannot be fetched makes build return null instead of an empty playlist.
            assertNull(new Playlist.PlaylistExpander("x.Audio591588", "Podcast")
                    .expand(missingFeed, titles, descriptions, new String[] {"podcast"}).build());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x.Audio591588", "Podcast");
            cancelled.cancel();
            // Cancelling before expanding gives an empty playlist, not null, and isCancelled stays
            // true.
            assertEquals(0, cancelled.expand(files, titles, descriptions, types).build().size());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = build("591582");
        // Under the initial repeat mode, the first manual advance leaves index 0 and previous does
        // not go below 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when a track completes, but a manual advance still moves on to
        // 1.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 3 is the last track: completing it wraps to 0, and previous from 0 wraps back to
        // 3.
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, completing the last track gives index -1 and no current item, and previous
        // from -1 returns to the last track, 3.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnceAndKeepsPositions() {
        Playlist playlist = build("591582");
        AudioItem second = playlist.getItem(1);
        playlist.setCurrentIndex(1);
        // Shuffling changes the play order but not the list positions, so getItem(1) stays the
        // same object after each shuffle.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<String> orders = new HashSet<String>();
        int[] order = new int[playlist.size()];
        for (int round = 0; round < 20; round++) {
            playlist.shuffle();
            assertSame(second, playlist.getItem(1));
            Set<Integer> seen = new HashSet<Integer>();
            // Starting at index 1 under ALL_TRACKS, size advances visit every index once and end
            // back at 1.
            for (int step = 0; step < order.length; step++) {
                order[step] = playlist.getCurrentIndex();
                seen.add(order[step]);
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            assertEquals(playlist.size(), seen.size());
            assertEquals(1, playlist.getCurrentIndex());
            orders.add(Arrays.toString(order));
        }
        // Finding more than one order in 20 rounds shows that shuffle() reorders.
        assertTrue(orders.size() > 1);
        // After the last round, index 1 is order[0], so previous walks back through order[n-1],
        // then order[n-2], and so on down to order[0].
        for (int step = order.length - 1; step >= 0; step--) {
            playlist.previous();
            assertEquals(order[step], playlist.getCurrentIndex());
        }
    }
}
