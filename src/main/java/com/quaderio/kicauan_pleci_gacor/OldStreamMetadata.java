package com.quaderio.kicauan_pleci_gacor;

/**
 * The tags of an audio file; empty strings for tags it lacks.
 */
public class OldStreamMetadata {
    /**
     * Each tag starts empty rather than null.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Nominal bitrate in kbit/s, or 0 when the file does not say. */
    public int bitrate;
}
