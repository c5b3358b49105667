package com.quaderio.kicauan_pleci_gacor;

final class MetadataCallback implements MetadataFetchTask.Callback {
	final Audio618786 owner;
	final AudioItem track;

	MetadataCallback (Audio618786 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(track, metadata);
	}

	@Override
	public final void onError(String errorDescription, int errorCode) {
		// Only error codes -3 and -1 keep the description as the last bad HTML; other errors are
		// dropped silently.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = errorDescription;
		}
	}
}
