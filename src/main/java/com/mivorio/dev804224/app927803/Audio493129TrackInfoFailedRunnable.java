/*
 * Handles a failed track-info lookup: it removes dialog 3 from the owner and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493129TrackInfoFailedRunnable implements Runnable {
	final Audio493129 owner;

	Audio493129TrackInfoFailedRunnable(Audio493129 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
