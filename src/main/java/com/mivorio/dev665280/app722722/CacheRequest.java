package com.mivorio.dev665280.app722722;

/**
 * What a page holds of the cache service. AudioCacheService implements it; nothing is called
 * through it.
 */
public interface CacheRequest {
}
