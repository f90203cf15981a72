/*
 * Passes metadata results for one AudioItem to its Audio493968 owner: loaded Shoutcast info goes
 * to onTrackInfoLoaded, and the response text is kept in lastBadHtml only when icyPort is -3 or
 * -1.
 */
package com.mivorio.dev804224.app927803;

final class Audio493968$16 implements HttpMetadataTask.PlaylistCallback {
    final Audio493968 owner;
    final AudioItem item;
    Audio493968$16(final Audio493968 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.onTrackInfoLoaded(item, shoutcastInfo);
    }

    @Override
    public final void onResult(String responseString, int icyPort) {
        if (icyPort == -3 || icyPort == -1) {
            owner.lastBadHtml = responseString;
        }
    }
}
