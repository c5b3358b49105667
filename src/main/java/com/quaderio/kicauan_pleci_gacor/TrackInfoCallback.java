/*
 * Fills the owner's info fields from the track and its loaded stream metadata, then rebuilds
 * dialog 2 to show them; on failure it posts ShowUnavailableToast to the UI thread.
 */
package com.quaderio.kicauan_pleci_gacor;

final class TrackInfoCallback implements StreamLoadListener {
	final Audio618786 owner;
	final AudioItem track;

	TrackInfoCallback (Audio618786 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoad(OldStreamMetadata metadata) {
		owner.removeDialog(3);
		owner.hideRefreshItem();
		owner.infoTitle = track.title;

		// Null metadata still opens the dialog, with artist, album and year set to empty strings.
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = ""; 
		}

		owner.infoShoutcast = "";
		owner.infoDescription = track.description;
		owner.showingTrackInfo = true;
		owner.removeDialog(2);
		owner.showDialog(2);
	}

	@Override
	public final void onFailure(Type errorType) {
		owner.runOnUiThread(new ShowUnavailableToast(owner));
	}
}
