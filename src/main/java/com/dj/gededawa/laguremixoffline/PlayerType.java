/*
 * A single constant, STREAM, so every player is of that type.
 */
package com.dj.gededawa.laguremixoffline;

/**
 * How the audio player plays its tracks.
 */
public enum PlayerType {
    STREAM
}
