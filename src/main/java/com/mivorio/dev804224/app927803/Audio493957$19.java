/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

	final class Audio493957$19
		implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio493957 audio;

	Audio493957$19(Audio493957 audio1)
	{
		audio = audio1;
	}
}
