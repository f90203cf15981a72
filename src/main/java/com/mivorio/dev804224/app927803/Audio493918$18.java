/*
 * Shows the track-info dialog for one AudioItem with only its title and description. It first
 * removes dialog 3 and hides the indicators, clears the artist, album, year and Shoutcast fields,
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493918$18 implements Runnable {
    Audio493918$18(Audio493918 audio493918, AudioItem audioitem)
    {
        owner = audio493918;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio493918.hideRefreshing(owner);
        Audio493918.hideTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio493918.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio493918 owner;
    final AudioItem item;
}
