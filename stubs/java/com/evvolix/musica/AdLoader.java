/*
 * Stand-in, not part of the app: the ad service is not rebuilt. No ad is loaded; the screens' ad container
 * stays empty and hidden.
 */
package com.evvolix.musica;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads the content ad into a screen's ad container (here: none).
 */
public class AdLoader {

    public static void load(Activity activity, LinearLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void resume() {
    }
}
