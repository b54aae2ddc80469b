package com.evvolix.musica;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is loaded, the ad container
 * stays empty and hidden.
 */
public class AdLoader {

    public static void load(Activity activity, LinearLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void resume() {
    }
}
