package com.norbefen.djdangdut;

import android.net.Uri;

/** The URIs that the web-page screens hand to other apps. */
public final class IntentFactory {
    /**
     * The URI given to the app that takes a link of this kind (5432 dial, text or store,
     * 5418 mail or map, 5383 video). This build tags no link, so it is the link itself.
     */
    public static Uri prepareUri(Uri uri, int kind) {
        return uri;
    }

    /** The URI handed to the browser: the link with its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
