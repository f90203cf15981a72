package com.mivorio.dev804224.app927803;

// Shows the track info dialogue with only the item's own
// title and description.
final class TrackInfoFallback implements Runnable {
	final Audio494004 owner;
	final AudioItem item;
	
	TrackInfoFallback(final Audio494004 _owner, 
			final AudioItem _item) {
		this.owner = _owner;
		this.item = _item;
	}

	/**
	 * This ends in the same state as TrackInfoDialogListener with null info, except that the
	 * grabber is cleared before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeRedLightCallbacks();
		owner.clearTrackInfoGrabber();
		//place track info in strings
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupDialog();
		// Mark the track info dialogue as showing
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
