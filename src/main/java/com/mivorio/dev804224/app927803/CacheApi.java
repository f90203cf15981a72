package com.mivorio.dev804224.app927803;

/**
 * What the download cache offers its clients. AudioCacheService implements it.
 */
public interface CacheApi {

    /**
     * Told of every status change of a cached URI.
     */
    interface CacheListener {
        void onStatusChanged(String file, CacheItem.CacheState newState);
    }
}
