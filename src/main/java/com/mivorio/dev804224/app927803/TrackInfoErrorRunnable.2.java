package com.mivorio.dev804224.app927803;

import android.widget.Toast;

// Runnable to show the "unable to get track info" error.
final class TrackInfoErrorRunnable implements Runnable {
	final Audio494004 owner;
	
	TrackInfoErrorRunnable(final Audio494004 _owner) {
		this.owner = _owner;
	}

	/**
	 * Removes the same dialog the track info classes remove, then shows a toast instead of the
	 * info dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		//Tell User error was found
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
