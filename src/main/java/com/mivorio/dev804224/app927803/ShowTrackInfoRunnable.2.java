/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, and blanks the
 * artist, album, year and shoutcast fields. The display is reset and updated before the new values
 * are set.
 */
package com.mivorio.dev804224.app927803;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio494019 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio494019 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		// The reset and update happen before the fields are assigned, so the display is updated
		// from the cleared state.
		Audio494019.resetTrackInfo(owner);
		Audio494019.updateTrackInfoDisplay(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio494019.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
