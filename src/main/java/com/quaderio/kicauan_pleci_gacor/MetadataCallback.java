package com.quaderio.kicauan_pleci_gacor;

final class MetadataCallback implements StreamMetadataListener {
	final Audio618786 owner;
	final AudioItem track;

	MetadataCallback (Audio618786 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoad(StreamMetadata metadata) {
		owner.showTrackInfo(track, metadata);
	}

	@Override
	public final void onFailure(String streamUrl) {
		// The failed stream's URL is kept, so it is not fetched again.
		owner.lastBadStreamUrl = streamUrl;
	}
}
