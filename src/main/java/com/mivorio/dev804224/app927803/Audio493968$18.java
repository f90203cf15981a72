/*
 * Fills the owner's track-info fields from one AudioItem alone, with artist, album, year and
 * Shoutcast left blank, then shows dialog 2. Unlike the TrackInfoListener version, it starts the
 * owner's progress timer before setting the fields.
 */
package com.mivorio.dev804224.app927803;

final class Audio493968$18 implements Runnable {
    final Audio493968 owner;
    final AudioItem item;
    Audio493968$18(final Audio493968 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.showTrackInfoProgressDialogTimer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.removeTrackInfoProgressDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
