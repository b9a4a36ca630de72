/*
 * On the service's worker thread, reads the named cache file into a map, registers it, and
 * broadcasts locally LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the
 * request's MERGE_AND_DELETE flag so the receiver can tell which request it answers.
 */
package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for AudioCacheService. The map read is registered under the file's name with
 * AudioCacheService.putCacheMap before LOADED goes out, since the service takes it from there.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
        String action;
        try {
            // If load throws, putCacheMap is never reached, so nothing is registered under the
            // name.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            action = "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // This catch has to come before IOException, its superclass, so a missing file is told
            // apart from an unreadable one.
            action = "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", filename);
        // The flag defaults to false when the request has none; it is only passed back, never
        // acted on here.
        broadcast.putExtra("com.mivorio.dev665280.app722722.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
