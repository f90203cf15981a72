/*
 * Passes the result of a Shoutcast info lookup for one AudioItem to Audio493918.onTrackInfoReady;
 * for error codes -3 and -1 it keeps the message in owner.lastBadHtml.
 */
package com.mivorio.dev804224.app927803;

final class Audio493918$16 implements ShoutcastInfoTask.PlaylistCallback { Audio493918$16(Audio493918 audio493918, AudioItem audioitem)
    {
        owner = audio493918;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo stream_info)
    {
        Audio493918.onTrackInfoReady(owner, item, stream_info);
    }

    @Override
    public final void onError(String msg, int code)
    {
        if(code == -3 || code == -1)
            owner.lastBadHtml = msg;
    }

    final Audio493918 owner;
    final AudioItem item;
}
