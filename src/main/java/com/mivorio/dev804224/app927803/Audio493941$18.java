package com.mivorio.dev804224.app927803;

final class Audio493941$18 implements Runnable {
	final Audio493941 audio;
	final AudioItem item;
	Audio493941$18(Audio493941 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void run() 	{
		// Dismiss the "getting info" dialog
		audio.removeDialog(3);

		// Unlike the track info listener, both access calls run here before the track info fields
		// are filled.
		Audio493941.access$4500(audio);
		Audio493941.access$4700(audio);

		// Only the item's own title and description are known
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio493941.access$4300(audio);
		audio.showingTrackInfo = true;

		// Show the track info dialog
		audio.showDialog(2);
	}
}
