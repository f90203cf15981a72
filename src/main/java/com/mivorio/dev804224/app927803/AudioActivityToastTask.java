/*
 * Closes the activity's dialog 3 and shows a long toast, the 1 being Toast.LENGTH_LONG, saying
 * track info could not be fetched.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class AudioActivityToastTask implements Runnable
{
	/**
	 * The tracks activity
	 */
	final Audio493163 tracksActivity;

	/**
	 * Constructor
	 *
	 * @param tracksActivity The tracks activity
	 */
	AudioActivityToastTask(final Audio493163 tracksActivity)
	{
		this.tracksActivity = tracksActivity;
	}

	@Override
	public final void run()
	{
		this.tracksActivity.removeDialog(3);
		Toast.makeText(this.tracksActivity, R.string.unable_to_get_track_info, 1).show();
	}
}
