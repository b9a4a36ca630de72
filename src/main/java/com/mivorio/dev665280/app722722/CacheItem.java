package com.mivorio.dev665280.app722722;

/**
 * One entry of an AudioCacheMap: what is known about the cached copy of one track. The pages get
 * a copy from AudioCacheService.getCacheItem and change entries through the service, by URL.
 */
public class CacheItem {

    /** Where the track stands, as the cache and the pages' playback sync see it. */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /** Name of the cached file inside the map's directory; "" until a download is queued. */
    public String fileName = "";

    /** Set when the download finished and the file is kept. */
    public boolean downloaded;

    public CacheState state = CacheState.NONE;

    /** Set through AudioCacheService.setItemProgress and kept with the entry. */
    public int progress;

    /** A new item with no file, not downloaded, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
