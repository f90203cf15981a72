/*
 * Fills this$0's track-info fields from val$a and the fetched result, then refreshes the views and
 * swaps dialog 3 for dialog 2. The fields are set before updateTrackInfoViews so the views show
 * the new values.
 */
package com.mivorio.dev804224.app927803;

/**
 * Receives the track info for an audio item and shows it. */
final class Audio493964$17 implements TrackInfoListener {
  final /* synthetic */ Audio493964 this$0;
  final /* synthetic */ AudioItem val$a;

  Audio493964$17(Audio493964 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.this$0.removeDialog(3);
    Audio493964.stopBlinking(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    // A null result blanks artist, album and year instead of keeping the previous item's values;
    // the shoutcast field is cleared either way.
    if (result != null) {
      this.this$0.trackInfoArtist = result.artist;
      this.this$0.trackInfoAlbum = result.album;
      this.this$0.trackInfoYear = result.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio493964.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio493964.startRefreshAnimation(this.this$0);
    this.this$0.showDialog(2);
  }
}
