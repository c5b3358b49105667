package com.quaderio.kicauan_pleci_gacor;

final class ShowFallbackInfo implements Runnable {
	final Audio618786 owner;
	final AudioItem track;

	ShowFallbackInfo (Audio618786 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run () {
		owner.removeDialog(3);
		owner.hideRefreshItem();
		// The old dialog goes before the fields are set; showDialog(2) below builds it afresh
		// from them.
		owner.removeDialog(2);
		owner.infoTitle = track.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = ""; 
		owner.infoShoutcast = "";
		owner.infoDescription = track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
