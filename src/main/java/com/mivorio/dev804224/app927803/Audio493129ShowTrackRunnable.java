/*
 * Shows track details for an AudioItem from its title and description alone. It removes dialog 3,
 * resets playback, refreshes the owner's display, fills the owner's track fields, then shows
 * dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493129ShowTrackRunnable implements Runnable {
	final Audio493129 owner;
	final AudioItem item;

	Audio493129ShowTrackRunnable(Audio493129 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio493129.resetPlayback(owner);
		Audio493129.refreshDisplay(owner);
		owner.trackTitle = item.title;
		// There is no TrackInfo on this path, so album, artist, year and comment are blanked
		// rather than left over from an earlier track.
		owner.trackAlbum = "";
		owner.trackArtist = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio493129.updateTrackFields(owner);
		owner.trackInfoDialogShown = true;
		owner.showDialog(2);
	}
}
