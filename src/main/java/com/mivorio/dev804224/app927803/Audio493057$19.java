/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493057$19 implements Runnable {
	final Audio493057 audio;

    Audio493057$19(Audio493057 audio) {
    	this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
