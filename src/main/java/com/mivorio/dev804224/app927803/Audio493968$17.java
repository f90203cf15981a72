/*
 * Fills the owner's track-info fields from a TrackInfo for one AudioItem, clears the progress
 * dialog, starts the owner's timer and shows dialog 2.
 */
package com.mivorio.dev804224.app927803;

final class Audio493968$17 implements TrackInfoListener {
    final Audio493968 owner;
    final AudioItem item;
    Audio493968$17(final Audio493968 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so showDialog(2) still
        // runs with the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.removeTrackInfoProgressDialog();
        owner.showingTrackInfo = true;
        owner.showTrackInfoProgressDialogTimer();
        owner.showDialog(2);
    }
}
