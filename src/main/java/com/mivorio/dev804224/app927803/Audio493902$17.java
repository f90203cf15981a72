/*
 * Fills the owning Audio493902's track fields from a TrackInfo result for one AudioItem, then
 * refreshes the list and opens dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493902$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio493902 this$0;

	Audio493902$17(Audio493902 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.trackTitle = item.title;
		if(trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.refreshAdapter();
		this$0.showingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}
}
