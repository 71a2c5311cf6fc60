package com.norbefen.djdangdut;

/** Styleable attribute arrays read by the custom views. */
public final class AttrResources {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
