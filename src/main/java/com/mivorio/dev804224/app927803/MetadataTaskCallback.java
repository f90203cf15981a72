package com.mivorio.dev804224.app927803;

/**
 * Result of a track-info lookup, delivered once on the main thread. The stream task passes
 * (info, null); the tag tasks pass (null, tags), with tags null when the file has no tag.
 */
public interface MetadataTaskCallback {
    void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags);

    void onError(Exception e);
}
