package com.mivorio.dev804224.app927803;

/**
 * One entry of an AudioCacheMap, keyed there by its source URI.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file for this URI is in the cache. */
    public boolean cached;
    /** Stored file: a name inside the cache directory, or an absolute path; "" when none. */
    public String fileName = "";
    /** Playback position kept for the URI. */
    public int progress;

    /**
     * The shared entry for URIs that are not in any map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
