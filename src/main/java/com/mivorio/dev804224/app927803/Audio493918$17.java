/*
 * Handles a finished track-info lookup for one AudioItem: on the owner it removes dialog 3, hides
 * the refresh and progress indicators, fills the trackInfo fields, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493918$17 implements TrackInfoListener {
    Audio493918$17(Audio493918 audio493918, AudioItem audioitem)
    {
        owner = audio493918;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);
        Audio493918.hideRefreshing(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album and year come from info, or become empty strings when info is null; title
        // and description always come from the item.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio493918.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio493918.hideTrackInfoProgress(owner);
        owner.showDialog(2);
    }

    final Audio493918 owner;
    final AudioItem item;
}
