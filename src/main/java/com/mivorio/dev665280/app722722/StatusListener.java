package com.mivorio.dev665280.app722722;

/** Told by an AudioCacheMap each time an entry's state changes. */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState status);
}
