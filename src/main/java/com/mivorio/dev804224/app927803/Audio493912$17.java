/*
 * Fills the owning Audio493912's track fields when track info for one AudioItem arrives. It then
 * marks track info as shown and opens dialog 2, after removing dialog 3.
 */
package com.mivorio.dev804224.app927803;

final class Audio493912$17 implements TrackInfoListener {
    final Audio493912 this$0;
    final AudioItem val$item;

    Audio493912$17(Audio493912 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio493912.access$4500(this$0);
        this$0.trackTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // left over from a previous track.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio493912.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio493912.access$4700(this$0);
        this$0.showDialog(2);
    }
}
