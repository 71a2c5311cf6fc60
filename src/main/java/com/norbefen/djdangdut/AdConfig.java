package com.norbefen.djdangdut;

/** The ad settings of this build. */
public final class AdConfig {
    public static final class ConfigValues {
        /** Which ads the screens show: 0, none (AdManager is a stand-in). */
        public static final int adMode = 0;
    }
}
