/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493902$19 implements Runnable {
	final Audio493902 this$0;

	Audio493902$19(Audio493902 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
