package com.norbefen.djdangdut;

/**
 * Stand-in for the ads service: it loads and shows nothing. The screens call it where the ads
 * would load, into their contentAdLayout.
 */
public final class AdManager {
    /** Loads the screen's ads; the stand-in does nothing. */
    public static void loadAds() {
    }

    /** Resumes the screen's ads when it comes back (onRestart); the stand-in does nothing. */
    public static void resumeAds() {
    }
}
