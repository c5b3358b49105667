package com.quaderio.kicauan_pleci_gacor;

/**
 * Told the result of a {@link StreamLoadTask} or {@link AssetLoadTask}.
 */
public interface StreamLoadListener {
    void onLoad(OldStreamMetadata metadata);

    /**
     * Called instead of onLoad, with the reason the tags could not be read.
     */
    void onFailure(Type errorType);
}
