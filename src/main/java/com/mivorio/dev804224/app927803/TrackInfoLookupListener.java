package com.mivorio.dev804224.app927803;

/**
 * Sends the Shoutcast lookup result for one item to the activity. Errors show nothing and at most
 * store the message.
 */
final class TrackInfoLookupListener implements HttpMetadataTask.PlaylistCallback {
    	final Audio493166 activity;
    	final AudioItem item;

    	TrackInfoLookupListener(Audio493166 audio, AudioItem audioitem) {
    		activity = audio;
    		item = audioitem;
    	}

    	@Override
    	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
			// When Shoutcast info loads just display it.
    		activity.showTrackInfo(item, shoutcastinfo);
    	}

    	@Override
    	public final void onError(String errorMsg, int resId) {
    		// Only these two error codes keep the message.
    		if (resId == -3 || resId == -1) {
	    		activity.lastBadHtml = errorMsg;
    		}
    	}

}
