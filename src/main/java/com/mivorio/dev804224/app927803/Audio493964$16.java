/*
 * Forwards the metadata fetched for val$a to Audio493964.onTrackInfoFetched; on failure it keeps
 * the returned html in this$0.lastBadHtml only for status -3 or -1 and ignores other failures.
 */
package com.mivorio.dev804224.app927803;

/**
 * Receives the stream metadata fetched for an audio item. */
final class Audio493964$16 implements HttpMetadataTask.PlaylistCallback {
  final /* synthetic */ Audio493964 this$0;
  final /* synthetic */ AudioItem val$a;

  Audio493964$16(Audio493964 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onLoaded(final ShoutcastInfo info) {
    Audio493964.onTrackInfoFetched(this.this$0, this.val$a, info);
  }

  @Override
  public final void onFailed(final String html, final int status) {
    if (status == -3 || status == -1) this.this$0.lastBadHtml = html;
  }
}
