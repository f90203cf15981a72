/*
 * Receives a track-info lookup result and fills the activity's fields from the item and the
 * result, then builds the text, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class TrackInfoCallback implements TrackInfoListener {
    	final Audio493166 activity;
    	final AudioItem item;

    	TrackInfoCallback(Audio493166 audio, AudioItem audioitem) {
    		activity = audio;
    		item = audioitem;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo trackinfo) {
    		activity.removeDialog(3);
			activity.resetCallIndicator();
    		activity.trackInfoTitle = item.title;
    		// A null result still shows the dialog, with blank artist, album and year.
    		if (trackinfo != null) {
    			activity.trackInfoArtist = trackinfo.artist;
    			activity.trackInfoAlbum = trackinfo.album;
    			activity.trackInfoYear = trackinfo.year;
    		} else {
    			activity.trackInfoArtist = "";
    			activity.trackInfoAlbum = "";
    			activity.trackInfoYear = "";
    		}
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.buildTrackInfoText();
    		activity.showingTrackInfo = true;
	        // Unlike ShowTrackInfoRunnable, the menu options are updated after showingTrackInfo
	        // has been set.
	        activity.updateMenuOptions();
    		activity.showDialog(2);
    	}

}
