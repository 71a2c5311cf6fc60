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

    /** Hands an app link to the app that takes it; false when none does. */
    public static boolean openAppLink(Activity activity, Uri uri) {
        return startView(activity, uri.toString());
    }

    /** The intent that writes a text message: "smsto" sends to the number, "sms" views it. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens a link in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openInBrowser(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private static boolean startView(Context ctx, String uri) {
        try {
            openInBrowser(ctx, uri);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
