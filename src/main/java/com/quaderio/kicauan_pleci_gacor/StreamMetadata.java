package com.quaderio.kicauan_pleci_gacor;

/**
 * The status of a live stream as its server reports it.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private so that StreamUtils can fill it in; the getter turns null into "".
     */
    String streamTitle = "";

    /** The one instance that stands for "no metadata"; compare with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle == null ? "" : streamTitle;
    }
}
