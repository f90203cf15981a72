/*
 * Fills the owner's track fields when track info arrives for one AudioItem. Title and description
 * come from the item, and album, artist and year come from the TrackInfo. It then removes dialog
 * 3, updates and refreshes the display, and shows dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493116TrackInfoCallback implements TrackInfoListener {
	final Audio493116 owner;
	final AudioItem item;

	Audio493116TrackInfoCallback(Audio493116 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio493116.resetPlayback(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackAlbum = trackInfo.album;
			owner.trackArtist = trackInfo.artist;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackAlbum = "";
			owner.trackArtist = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio493116.updateTrackFields(owner);
		owner.trackInfoDialogShown = true;
		Audio493116.refreshDisplay(owner);
		owner.showDialog(2);
	}
}
