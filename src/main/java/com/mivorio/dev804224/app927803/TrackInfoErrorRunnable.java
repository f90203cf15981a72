/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track info
 * could not be fetched.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    	final Audio493166 activity;
    	TrackInfoErrorRunnable(Audio493166 audio) {
    		activity = audio;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(3);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    	}

}
