/*
 * Reads the header of one asset audio file with StreamUtils.readHeader and passes it to
 * tagsOrFailure; any IOException returns Type.IO instead.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetLoadTask extends TagLoadTask<AssetFileDescriptor> {

    public AssetLoadTask(StreamLoadListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; try-with-resources closes both it and its stream on
        // every exit.
        try (AssetFileDescriptor descriptor = descriptors[0]; InputStream in = descriptor.createInputStream()) {
            return tagsOrFailure(StreamUtils.readHeader(in));
        } catch (IOException ex) {
            return Type.IO;
        }
    }
}
