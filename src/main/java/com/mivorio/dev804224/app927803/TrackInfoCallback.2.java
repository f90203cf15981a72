/*
 * Fills the owner's track-info fields from a TrackInfo result and the item's own title and
 * description, then refreshes the views, marks track info as showing and replaces dialog 3 with
 * dialog 2. A null info leaves artist, album and year blank instead of failing.
 */
package com.mivorio.dev804224.app927803;

/**
 * A "closure" in Java to give a track info callback scope
 * and access to the containing classes.
 *
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio494019 owner;
	final AudioItem item;

	TrackInfoCallback(Audio494019 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio494019.resetTrackInfo(owner);

        owner.trackInfoTitle = item.title;        
        if (info != null) {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
        } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio494019.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this runs after the fields are filled, so the display
        // reflects the new values.
        Audio494019.updateTrackInfoDisplay(owner);

        owner.showDialog(2);
	}
}
