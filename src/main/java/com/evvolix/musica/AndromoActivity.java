package com.evvolix.musica;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout and its toolbar, offers Up to the parent screen named by
 * {@link #getParentClassNamesArray()}, and tells the screen when its toolbar colours are known and when to load
 * its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a parent screen of an activity exists in this app. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParent(activity) != null;
        }
    }

    private final Handler handler = new Handler();

    /** Sets the screen's layout; called by {@link #onCreate(Bundle)} before it returns. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both colours: no swatch, the theme's colours stay.
        onToolbarSwatchReady(-1, -1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        getSupportActionBar().setTitle(titleResId);
    }

    /** Called once the toolbar colours are known; -1 stands for the theme's colour. */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /** Called after the screen is created, when its ad may load. */
    public void onDelayedAdLoad() {
    }

    /** Finishes the screen's options menu; with addDefaultItems false nothing is added. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of the parent array that exists in this app. */
    static String findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class.forName(name, false, activity.getClassLoader());
                return name;
            } catch (ClassNotFoundException e) {
                // Not in this app: try the next one.
            }
        }
        return null;
    }
}
