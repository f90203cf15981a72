/*
 * Turns a track-info result for one AudioItem into the outer instance's info* fields. It closes
 * dialog 3, sets the fields, sets trackInfoShown and then shows dialog 2, so everything is filled
 * before that dialog appears.
 */
package com.mivorio.dev804224.app927803;

final class Audio493057$17 implements TrackInfoListener {
	final Audio493057 audio;
	final AudioItem item;

    Audio493057$17(Audio493057 audio, AudioItem audioitem) {
    	this.audio = audio;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio493057.access$4500(audio);
        audio.infoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier track are not
        // shown.
        if(trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio493057.access$4300(audio);
        audio.trackInfoShown = true;
        Audio493057.access$4700(audio);
        audio.showDialog(2);
    }
}
