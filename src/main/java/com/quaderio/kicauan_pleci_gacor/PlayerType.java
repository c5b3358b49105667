package com.quaderio.kicauan_pleci_gacor;

/**
 * How a screen plays its tracks: streamed by the app's own player.
 */
public enum PlayerType {
    STREAM
}
