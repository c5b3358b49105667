package com.quaderio.kicauan_pleci_gacor;

/**
 * Why an audio file's tags could not be read.
 */
public enum Type {
    /** The app's own file could not be read. */
    IO,
    /** The data is not an audio format whose tags can be read. */
    PARSE,
    /** The file on the web could not be reached. */
    NETWORK,
    /** The web answered with something that is not audio. */
    UNSUPPORTED
}
