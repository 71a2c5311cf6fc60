package com.norbefen.djdangdut;

/** The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout last measured it. */
public final class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
