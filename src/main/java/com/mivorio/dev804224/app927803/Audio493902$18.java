/*
 * Runnable that opens dialog 2 for one AudioItem using only its title and description.
 */
package com.mivorio.dev804224.app927803;

final class Audio493902$18 implements Runnable {
	final AudioItem item;
	final Audio493902 this$0;

	Audio493902$18(Audio493902 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.startRefreshAnimation();
		this$0.trackTitle = item.title;
		// Artist, album, year and shoutcast text are cleared so no values from an earlier track
		// remain.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.refreshAdapter();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
