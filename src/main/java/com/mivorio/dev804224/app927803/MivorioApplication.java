package com.mivorio.dev804224.app927803;

import android.app.Application;

/**
 * Hands the application Context to the static helpers that have none (NetworkState, AudioCacheMap's folder), so they also
 * work in services that run with no screen.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.init(this);
    }
}
