/*
 * Shows the track-info dialog for val$a with only its title and description, leaving artist,
 * album, year and shoutcast empty. The end state matches Audio493964$17 given a null result, but
 * here the refresh animation starts before the fields are filled.
 */
package com.mivorio.dev804224.app927803;

final class Audio493964$18 implements Runnable {
  final /* synthetic */ Audio493964 this$0;
  final /* synthetic */ AudioItem val$a;

  Audio493964$18(Audio493964 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio493964.stopBlinking(this.this$0);
    Audio493964.startRefreshAnimation(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio493964.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
