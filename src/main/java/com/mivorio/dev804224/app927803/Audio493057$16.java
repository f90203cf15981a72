/*
 * Relays a Shoutcast playlist fetch for one AudioItem back to the outer Audio493057. Loaded info
 * goes to access$2900 together with the item. For error codes -3 and -1 only, the message is
 * stored in lastBadHtml; other errors are dropped.
 */
package com.mivorio.dev804224.app927803;

final class Audio493057$16 implements ShoutcastInfoFetcher.PlaylistCallback {
	final Audio493057 audio;
    final AudioItem item;

    Audio493057$16(Audio493057 audio, AudioItem audioitem) {
    	this.audio = audio;
    	item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        Audio493057.access$2900(audio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1)
            audio.lastBadHtml = message;
    }
}
