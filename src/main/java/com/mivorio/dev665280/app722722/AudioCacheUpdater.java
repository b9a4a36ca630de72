package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the
 * entry of KEY is marked downloaded in AUDIO_CACHE_FILENAME, and the file is written.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so on API 26+ it has to enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.KEY");
        String action;
        try {
            // The registered map is the newest; otherwise the file is read, or a new map begun.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, cacheFile);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.putCacheMap(cacheFile, map);
            }
            // The file name comes from the URL's checksum, as it did for PATH.
            map.setChecksum(key, map.createChecksum(key));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, cacheFile);
            action = "com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            action = "com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.ERROR";
        }
        // The request's extras go back with it: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
