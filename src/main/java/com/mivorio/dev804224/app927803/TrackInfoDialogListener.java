package com.mivorio.dev804224.app927803;

// Listener to show a dialog box with track info when we get it.
final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio494004 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(final Audio494004 _owner, final AudioItem _item) {
		this.owner = _owner;
		this.item = _item;
	}

	/**
	 * A null trackInfo still shows the dialog, with empty artist, album and year. The title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.removeRedLightCallbacks();
		//place track info in strings
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// setupDialog runs only after every trackInfo field is set, so it sees the new values.
		owner.setupDialog();
		// Mark the track info dialogue as showing
		owner.showingTrackInfo = true;
		owner.clearTrackInfoGrabber();
		owner.showDialog(2);
	}
}
