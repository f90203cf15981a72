/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on this$0.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493964$19 implements Runnable {
  final /* synthetic */ Audio493964 this$0;

  Audio493964$19(Audio493964 audio) {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
