package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493941$19 implements Runnable {
	final Audio493941 audio;
	Audio493941$19(Audio493941 audio) {
		this.audio = audio;
	}
	@Override
	public void run() 	{
		// Dismiss the "getting info" dialog and report that no track info is available
		audio.removeDialog(3);
		// Dialog 3 is removed without showing dialog 2; only a long toast reports the failure.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
