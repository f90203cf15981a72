/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493912$19 implements Runnable {
    final Audio493912 this$0;

    Audio493912$19(Audio493912 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
