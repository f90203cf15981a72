/*
 * Passes the result of a ShoutcastInfoFetcher playlist lookup for one AudioItem back to the owning
 * Audio493902: on success it shows that item's track info.
 */
package com.mivorio.dev804224.app927803;

final class Audio493902$16 implements ShoutcastInfoFetcher.PlaylistCallback {
	final AudioItem item;
	final Audio493902 this$0;

	Audio493902$16(Audio493902 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo info) {
		this$0.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String mp3playerHtml, int responseCode) {
		// keep the response text for these error codes
		if(responseCode == -3 || responseCode == -1) {
			// Only error codes -3 and -1 overwrite lastBadHtml; any other code leaves the earlier
			// text in place.
			this$0.lastBadHtml = mp3playerHtml;
		}
	}
}
