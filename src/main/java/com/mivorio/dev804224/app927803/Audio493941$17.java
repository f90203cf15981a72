/*
 * Receives a track info lookup result for one audio item, dismisses dialog 3, copies the item's
 * title and description and the result's artist, album and year into the activity's track info
 * fields, then shows dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493941$17 implements TrackInfoListener {
	final Audio493941 audio;
	final AudioItem item;
	Audio493941$17(Audio493941 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo track) {
		// Dismiss the "getting info" dialog
		audio.removeDialog(3);

		Audio493941.access$4500(audio);

		// Update last track info field data
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year fields.
		if(track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio493941.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio493941.access$4700(audio);

		// Show the track info dialog
		audio.showDialog(2);
	}
}
