package com.norbefen.djdangdut;

/** How the audio player gets its data. Only streaming players exist. */
public enum PlayerType {
    STREAM
}
