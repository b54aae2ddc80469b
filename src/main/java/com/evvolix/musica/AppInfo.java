package com.evvolix.musica;

import android.content.Context;

/**
 * The app's name, which the screens share when nothing is playing.
 */
public class AppInfo {

    /**
     * The string resource of the application label in the manifest.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name from the resource that getAppNameResId returned.
     */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
