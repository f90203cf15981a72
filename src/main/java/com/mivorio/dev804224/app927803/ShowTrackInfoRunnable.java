/*
 * Fills the activity's track-info fields from the item alone, setting its title and description
 * and blanking artist, album, year and shoutcast, then builds the text, removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class ShowTrackInfoRunnable implements Runnable {

    	final AudioItem item;
    	final Audio493166 activity;

    	ShowTrackInfoRunnable(Audio493166 audio, AudioItem audioitem) {
    		activity = audio;
    		item = audioitem;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(3);
    		activity.resetCallIndicator();
	        activity.updateMenuOptions();
    		activity.trackInfoTitle = item.title;
    		// No lookup result is available on this path, so these fields are set to empty
    		// strings.
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.buildTrackInfoText();
    		activity.showingTrackInfo = true;
    		activity.showDialog(2);
    	}

}
