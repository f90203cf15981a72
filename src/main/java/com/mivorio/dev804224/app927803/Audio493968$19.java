/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Context.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493968$19 implements Runnable {
    final Audio493968 owner;

    Audio493968$19(final Audio493968 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
