/*
 * Shows dialog 2 without looked-up info: closes dialog 3, takes title and description from the
 * item, blanks artist, album, year and shoutcast, and sets showingTrackInfo.
 */
package com.mivorio.dev804224.app927803;

	final class Audio493957$18
		implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio493957.access$4500(audio);
		Audio493957.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio493957.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio493957 audio;
	final AudioItem item;

	Audio493957$18(Audio493957 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
