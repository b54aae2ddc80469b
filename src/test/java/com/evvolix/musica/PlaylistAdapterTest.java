/*
 * Checks that the playlist adapter marks only the current track's row once it has a playlist built
 * from the 591574 screen's four resource arrays. The current row is activated and shows its state
 * view, while the rows around it are not activated or hide that view. The activity, its layout and
 * the recycler with its layout manager are set up first, the adapter gets the playlist last, and
 * the main looper is idled before any row is read.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsMarkTheCurrentTrack() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Audio591574_track_files, R.array.Audio591574_track_titles,
                R.array.Audio591574_track_descriptions, R.array.Audio591574_track_types).build();
        // Index 1 is the row expected to be activated and to show its state, and rows 0 and 2 are
        // checked as not current.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio591574);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        // Runs what is queued on the main looper, so the rows are laid out before they are read by
        // child index.
        shadowOf(Looper.getMainLooper()).idle();

        View row = recycler.getChildAt(1);
        assertTrue(row.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, recycler.getChildAt(2).findViewById(R.id.row_state).getVisibility());
    }
}
