/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio494019 owner;

	TrackInfoErrorRunnable(Audio494019 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
