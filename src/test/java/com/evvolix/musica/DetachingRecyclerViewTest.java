/*
 * Checks that DetachingRecyclerView keeps its adapter while it is attached to a window and drops
 * it once it is detached. A HomeActivity supplies a real window: the recycler sits in a
 * FrameLayout set as the content view, so addView attaches it and removeView detaches it.
 */
package com.evvolix.musica;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenDetachedFromItsWindow() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The smallest adapter RecyclerView accepts: one item, bound to an empty TextView.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());

        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
