/*
 * Runnable that opens dialog 2 for one AudioItem from its title and description alone, blanking
 * the other track fields.
 */
package com.mivorio.dev804224.app927803;

final class Audio493912$18 implements Runnable {
    final Audio493912 this$0;
    final AudioItem val$item;

    Audio493912$18(Audio493912 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio493912.access$4500(this$0);
        // Here access$4700 runs before the fields are set, whereas the track-info listener calls
        // it after them.
        Audio493912.access$4700(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio493912.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
