/*
 * Resolves each screen title from a string resource into a simple list, and on a tap starts the
 * activity whose class name sits at the same index, so the list position alone links a row to its
 * screen.
 */
package com.evvolix.musica;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the audio screens by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Class names of the screens, in the same order as TITLES; a row's position indexes both
     * arrays, so a new screen has to be added to each at the same place.
     */
    private static final String[] SCREENS = {
            "com.evvolix.musica.Audio591574",
            "com.evvolix.musica.Audio591582",
            "com.evvolix.musica.Audio591583",
            "com.evvolix.musica.Audio591588",
            "com.evvolix.musica.Audio591592",
    };

    private static final int[] TITLES = {
            R.string.Audio591574_activity_title,
            R.string.Audio591582_activity_title,
            R.string.Audio591583_activity_title,
            R.string.Audio591588_activity_title,
            R.string.Audio591592_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The screen is started by its class name within this app's package; a name with
                // no matching declared activity makes startActivity throw.
                startActivity(new Intent().setClassName(HomeActivity.this, SCREENS[position]));
            }
        });
    }
}
