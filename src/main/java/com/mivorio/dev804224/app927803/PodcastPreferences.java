package com.mivorio.dev804224.app927803;

import android.content.Context;

/**
 * The player type the sections re-read in onStart. Only streaming is offered.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
