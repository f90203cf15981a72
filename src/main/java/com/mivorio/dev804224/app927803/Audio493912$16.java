/*
 * Callback for a metadata lookup on one AudioItem. It hands Shoutcast info, together with the
 * item, back to the owning Audio493912.
 */
package com.mivorio.dev804224.app927803;

final class Audio493912$16 implements HttpMetadataTask.PlaylistCallback {
    final Audio493912 this$0;
    final AudioItem val$item;

    Audio493912$16(Audio493912 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio493912.access$2900(this$0, val$item, shoutcastInfo);
    }

    @Override
    public final void onLookupError(String s, int i) {
        // Only these error codes are remembered
        if (i == -3 || i == -1) {
            // Other codes leave lookupError as it was, so an earlier message stays.
            this$0.lookupError = s;
        }
    }
}
