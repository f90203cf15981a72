/*
 * Shows track info for one AudioItem without a lookup result. It closes dialog 3, fills the info
 * fields from the item alone with artist, album, year and comment left blank, and shows dialog 2.
 * Unlike Audio493057$17, it calls access$4700 before the fields are set.
 */
package com.mivorio.dev804224.app927803;

final class Audio493057$18 implements Runnable {
	final Audio493057 audio;
    final AudioItem item;

    Audio493057$18(Audio493057 audio, AudioItem audioitem) {
    	this.audio = audio;
    	item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio493057.access$4500(audio);
        Audio493057.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio493057.access$4300(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
