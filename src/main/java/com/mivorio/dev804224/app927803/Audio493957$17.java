/*
 * When track info arrives, closes dialog 3, fills the activity's trackInfo fields from the item
 * plus the info, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev804224.app927803;

	final class Audio493957$17
		implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio493957.access$4500(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio493957.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio493957.access$4700(audio);
		audio.showDialog(2);
	}

	final Audio493957 audio;
	final AudioItem item;

	Audio493957$17(Audio493957 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
