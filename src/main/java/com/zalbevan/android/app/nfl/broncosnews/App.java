/*
 * Static getters open the default SharedPreferences of the given Context on every call; the
 * grabber service reads its feed URL through getPrefAsString.
 */
package com.zalbevan.android.app.nfl.broncosnews;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The application. Its helpers read the default shared preferences; an unset key gives the
 * default.
 */
public class App extends Application {

    /**
     * A key stored with a non-boolean value makes getBoolean throw ClassCastException instead of
     * returning defValue.
     */
    public static boolean getPrefAsBool(Context ctx, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, defValue);
    }

    public static String getPrefAsString(Context ctx, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defValue);
    }

}
