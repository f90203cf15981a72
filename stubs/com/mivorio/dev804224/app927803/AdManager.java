package com.mivorio.dev804224.app927803;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ad and leaves the ad
 * container (contentAdLayout) empty.
 */
public final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
