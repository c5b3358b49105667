package com.quaderio.kicauan_pleci_gacor;

/**
 * Told the result of a {@link MetadataFetchTask}.
 */
public interface StreamMetadataListener {
    /**
     * Gets the status that the stream's server reported.
     */
    void onLoad(StreamMetadata metadata);

    /** The stream's status could not be read; the argument is the stream's URL. */
    void onFailure(String streamUrl);
}
