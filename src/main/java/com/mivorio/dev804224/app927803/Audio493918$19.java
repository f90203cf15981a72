/*
 * Ends a failed track-info lookup: it removes dialog 3 on the owner and shows the
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev804224.app927803;

import android.widget.Toast;

final class Audio493918$19 implements Runnable {
    Audio493918$19(Audio493918 audio493918)
    {
        owner = audio493918;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio493918 owner;
}
