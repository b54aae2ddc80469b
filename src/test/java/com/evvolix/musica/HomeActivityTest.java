/*
 * Checks that HomeActivity lists the five screens by their title strings in a fixed order, and
 * that tapping each row starts that screen's activity.
 */
package com.evvolix.musica;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheFiveScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.screens);
        // Parallel arrays in list order: each screen's class name matches its title.
        String[] screens = {"Audio591574", "Audio591582", "Audio591583", "Audio591588", "Audio591592"};
        int[] titles = {R.string.Audio591574_activity_title, R.string.Audio591582_activity_title,
                R.string.Audio591583_activity_title, R.string.Audio591588_activity_title,
                R.string.Audio591592_activity_title};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(home.getString(titles[i]), list.getItemAtPosition(i));
            // A null view is enough here, because the position selects the row. Each
            // getNextStartedActivity call then takes the intent started by this click.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.evvolix.musica." + screens[i], started.getComponent().getClassName());
        }
    }
}
