package com.norbefen.djdangdut;

import android.content.Context;

/** The app's name and settings as the screens look them up. */
public final class AppConfig {
    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /** The app's name, from its string resource (-1: not looked up yet), for the share text. */
    public static String getAppName(Context context, int appNameResId) {
        return context.getString((appNameResId != -1) ? appNameResId : getAppNameResId(context));
    }
}
