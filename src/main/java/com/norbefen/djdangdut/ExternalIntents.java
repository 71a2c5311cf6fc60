package com.norbefen.djdangdut;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents that leave the app: store pages and links that another app opens. */
public final class ExternalIntents {
    /** The store this build is published in: "google", "amazon" or "custom". */
    static final String STORE = "google";
    /** A custom store's page for a package; %s is the package name. */
    static final String CUSTOM_STORE_URL = "";

    public static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    public static boolean isCustomStore() {
        return "custom".equals(STORE);
    }

    /** The Amazon link tail for a "details?id=<package>" store link, or "" when it names no package. */
    public static String getAmazonPackageName(String subLink) {
        String pkg = packageOf(subLink);
        return pkg.length() > 0 ? "android?p=" + pkg : "";
    }

    /** The custom store's page for a store link, or null when the link names no package. */
    public static String getCustomStoreUrl(Context ctx, String subLink) {
        String pkg = packageOf(subLink);
        return pkg.length() > 0 && CUSTOM_STORE_URL.length() > 0 ? String.format(CUSTOM_STORE_URL, pkg) : null;
    }

    private static String packageOf(String subLink) {
        return subLink.startsWith("details?id=") ? subLink.substring("details?id=".length()) : "";
    }

    /** Opens the store link, then the backup when no app takes it, then tells the user. */
    public static void openMarketLink(Context ctx, String uri, String backupUri) {
        if (!startView(ctx, uri) && !startView(ctx, backupUri)) {
            Toast.makeText(ctx, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context ctx, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
