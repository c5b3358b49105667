package com.quaderio.kicauan_pleci_gacor;

/**
 * Reads an audio file's tags in the background and tells a {@link StreamLoadListener}; the
 * result is the tags or the {@link Type} of failure.
 */
abstract class TagLoadTask<Params> extends LoadTask<Params, Object> {
    private final StreamLoadListener listener;

    TagLoadTask(StreamLoadListener listener) {
        this.listener = listener;
    }

    /** The tags in a file's first bytes, or PARSE when they can't be read. */
    static Object tagsOrFailure(byte[] header) {
        OldStreamMetadata tags = StreamUtils.readTags(header);
        // readTags gives null when the data is neither ID3 nor Ogg Vorbis or is cut short, and
        // that becomes PARSE.
        return tags != null ? tags : Type.PARSE;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any result that is not tags must be a Type, or the cast below throws.
        if (result instanceof OldStreamMetadata) {
            listener.onLoad((OldStreamMetadata) result);
        } else {
            listener.onFailure((Type) result);
        }
    }
}
