package com.norbefen.djdangdut;

import android.net.Uri;

/** Tests and display forms of the links that the web-page screens route. */
public final class UriChecks {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** An app link (the andromo: scheme), which is always handed to another app. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** A page of the app's own bundle, which stays in the WebView even when links open outside. */
    public static boolean isInternal(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** The link as the user reads it, for the failed_to_open_url message. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A bundle page's display text without the asset prefix. */
    public static String formatForDisplay(String displayUrl) {
        return displayUrl.startsWith(ASSET_PREFIX) ? displayUrl.substring(ASSET_PREFIX.length()) : displayUrl;
    }

    /** The dialer's form of a tel: link: "tel://123" becomes "tel:123". */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return number.startsWith("//") ? Uri.parse("tel:" + number.substring(2)) : uri;
    }
}
