package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private int clicked = -1;
    private ContextMenu menuSeen;
    private int menuPosition = -1;

    /** The screen's layouts with the app theme: audio_main, the controls the stub inflates, a row list. */
    @Test
    public void rowsMarkTheCurrentTrackAndForwardClicksAndContextMenus() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertTrue(activity.getLayoutInflater().inflate(R.layout.audio_track_info, null) instanceof ScrollView);

        Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Audio591574_track_files, R.array.Audio591574_track_titles,
                R.array.Audio591574_track_descriptions, R.array.Audio591574_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        clicked = position;
                    }
                },
                new PlaylistAdapter.ItemContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        menuSeen = menu;
                        menuPosition = position;
                    }
                }, null, R.layout.audio_list_row_audio591574);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.size(), recycler.getChildCount());
        assertEquals(playlist.getItem(1).title, ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText());
        assertNull(adapter.getItem(playlist.size()));
        View row = recycler.getChildAt(1);
        assertTrue(row.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, recycler.getChildAt(2).findViewById(R.id.row_state).getVisibility());

        row.performClick();
        assertEquals(1, clicked);
        ContextMenu menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(2).createContextMenu(menu);
        assertSame(menu, menuSeen);
        assertEquals(2, menuPosition);
    }
}
