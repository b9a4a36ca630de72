/*
 * Keeps an in-memory cache map of downloaded audio items for one selected cache file and drives
 * the separate loader, saver, updater and downloader services that do the file and network work.
 * Requests come in through bound calls or start commands. Each request starts a worker service,
 * and the results return as local broadcasts to the four inner receivers, which update the map and
 * re-broadcast them under AudioCache actions. The filename fields guard against duplicate loads
 * and saves, and a static registry hands maps to other services by filename. A counter of active
 * downloads holds the service in the foreground until the last download ends. onCreate must run
 * before anything else, because it sets the broadcast manager and registers the receivers.
 */
package com.mivorio.dev665280.app722722;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev665280.app722722.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Turns an AudioCacheMap delete result into a DELETED broadcast on success, or into an ERROR
     * broadcast whose message is formatted with the url on failure. The first argument goes into
     * the FROM_URI extra and the second into TO_PATH.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String cacheFile, String url, boolean result) {
            if ( result ){
                AudioCacheService.this.broadcastDeleted(cacheFile, url);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(cacheFile, AudioCacheService.this.getString(R.string.unable_to_delete_file, url));
            }
        }
    };
    /**
     * Created with the instance so it is never null before onCreate runs. onCreate still replaces
     * it if it is the shared EMPTY map, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * loadingFilename and savingFilename hold the file whose load or save is in flight, with ""
     * meaning none. They drop repeated requests and filter out stale worker broadcasts.
     * currentFilename starts as "", which means no file is selected yet.
     */
    private String loadingFilename, savingFilename, currentFilename = "";

    /**
     * lastChangeTime is stamped on every status change and every completed load; lastSaveTime only
     * when the saver confirms SAVED. Example: a change at 5000 and a save at 4000 make
     * hasChangedSinceSave true, so saveCurrent writes again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * A file to load once the save in flight ends. Each saver outcome loads it and then resets it
     * to "".
     */
    private String pendingFilename = "";
    /**
     * Number of download requests that hold the foreground notification. download increments it
     * and decrementActive lowers it, never below zero.
     */
    private int activeDownloads;
    private StatusListener statusListener;

    /**
     * URLs whose download is in flight, used to skip duplicate download calls and to decide
     * whether a result should release the counter. It is created lazily and set back to null once
     * it empties.
     */
    private Set<String> queuedUrls;

    /**
     * Installed on whichever map becomes current. It marks the cache as changed, broadcasts
     * STATUS_CHANGE with the state's enum name, and then forwards the change to statusListener if
     * one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if ( statusListener != null ) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Static, so it outlives a single service instance. It maps a cache filename to its map so
     * that services started with only a filename can find the map. It is created on first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty filenames are ignored, because ConcurrentHashMap rejects null keys. Passing a
     * null map removes the entry instead of storing null, which the map would also reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap map){
        if ( filename != null && filename.length() > 0 ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if ( map != null ){
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if ( filename != null && filename.length() > 0 && cacheMaps != null ){
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Takes the text after the last '/', and falls back to the last backslash only when there is
     * no '/'. Example: "dir\\song.mp3" gives "song.mp3", and "a/b\\c.mp3" gives "b\\c.mp3". A
     * string with neither separator comes back whole, and null gives "".
     */
    private static String fileName(String url){
        String fileName = "";
        if ( url != null ){
            fileName = url;
            int index = url.lastIndexOf('/');
            if ( index < 0 ){ index = url.lastIndexOf('\\'); }
            if ( index >= 0 ){ fileName = url.substring(index + 1); }
        }
        return fileName;
    }

    /**
     * All broadcasts of this service go through LocalBroadcastManager, so only receivers in this
     * process see them. Each carries CATEGORY_DEFAULT to match filters that add that category.
     */
    final void broadcastDownloaded(String from, String to){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra and no message, for cases where no specific file or
     * text applies.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        
        // Must be assigned before the receivers are registered below and before any broadcast
        // method runs, since all of them dereference it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the id
        // used by getDownloadNotificationBuilder, or the download notification would have no
        // channel there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally has already built a map. This only replaces a null or the
        // shared EMPTY map, so that the listener below is never set on the shared instance.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and clears the field again.
        if ( downloaderReceiver == null ) {
            // Covers every downloader outcome: started, progress, finished, cancelled and failed.
            // FileDownloaderReceiver tells them apart by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to "" lets the equals checks in startSaver and the receivers work
                // without null checks.
                savingFilename = "";
            }
        }

        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if ( updaterReceiver == null ){
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy(){
        // Receivers are unregistered first so that no worker result touches the map while it is
        // being torn down.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveCurrent means a save still in flight for the
            // current file does not block this final save in startSaver.
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if ( cacheMap != null ) {
            // The map may still sit in the static registry after this service is gone. Detaching
            // the listeners stops it calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Built once and reused. download resets the content text, and PROGRESS updates overwrite the
     * text and progress on the same builder.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder(){
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename){
        startSaver(filename, cacheMap);
    }

    /**
     * filename must not be null, and an empty name is ignored. If a file is already current, its
     * map is published and saved before the switch, and no merge happens. If none is current yet,
     * setCurrentFile is called with save true, which merges the working map into a map already
     * registered for the new file.
     */
    public final void switchFile(String filename){
        if ( filename.length() > 0 ) {
            if ( cacheMap != null ) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Records a "notfound_" key in the private preferences so that loadAndMerge skips that file
     * later. apply writes the key asynchronously.
     */
    private static void markNotFound(Context context, String filename){
        if ( filename != null && filename.length() > 0 ){
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( settings != null ){
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null ){
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final boolean isQueued(String fromUri){
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }

    /**
     * Setting the set back to null once it empties lets isQueued answer with only the null check.
     */
    private void removeQueued(String fromUri){
        if ( queuedUrls != null ){
            queuedUrls.remove(fromUri);
            if ( queuedUrls.isEmpty() ){
                queuedUrls = null;
            }
        }
    }

    private void addQueued(String fromUri){
        if ( queuedUrls == null ){
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    /**
     * Called once for each completed, cancelled, failed or skipped request. Example: with two
     * downloads active, the first result leaves 1 and changes nothing else. The second reaches 0,
     * saves the map if it changed, and leaves the foreground, removing the notification.
     */
    private void decrementActive(){
        activeDownloads --;
        if ( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    // Hands a finished download over to the updater so it is recorded in the cache file it belongs to.
    private void queueUpdate(String cacheFile, String fromUri, String toPath, Intent downloadIntent){
        // The request is dropped silently unless the cache file, url and path are all non-empty. A
        // DOWNLOADED broadcast without a cache file therefore never reaches the updater.
        if ((cacheFile != null) && !cacheFile.isEmpty()) {
            if ((fromUri != null) && !fromUri.isEmpty()) {
                if ((toPath != null) && !toPath.isEmpty()) {
                    Intent updateIntent = new Intent("com.mivorio.dev665280.app722722.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloadIntent != null) {
                        // Copies all of the downloader's extras, such as the autoplay flag and
                        // intent, onto the update request. The three puts that follow then set the
                        // cache file, key and path.
                        updateIntent.putExtras(downloadIntent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUDIO_CACHE_FILENAME", cacheFile);
                    updateIntent.putExtra("com.mivorio.dev665280.app722722.extra.KEY", fromUri);
                    updateIntent.putExtra("com.mivorio.dev665280.app722722.extra.PATH", toPath);

                    // Starts the updater as a foreground service. Its result comes back through
                    // AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    /**
     * If no map is registered under filename, an empty map is created, registered and installed at
     * once, and a load is started to fill it. Otherwise the registered map is reused with this
     * service's listeners attached, and when save is true the current map is merged into it first.
     * Either way currentFilename becomes filename.
     */
    private void setCurrentFile(String filename, boolean save){
        AudioCacheMap nextMap = getCacheMap(filename);
        if ( nextMap == null ){
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            nextMap.deleteListener = deleteListener;
            nextMap.statusListener = statusCallback;
            if ( save && cacheMap != null && (nextMap != cacheMap) ) {
                nextMap.mergeFrom(cacheMap);
            }
            cacheMap = nextMap;
        }
        currentFilename = filename;
    }

    /**
     * Ignores null and empty names, and ignores a file whose load is already in flight.
     * loadingFilename is set before the loader starts, so a second call for the same file is
     * skipped until the loader receiver clears it.
     */
    final void loadFile(String filename){
        if ( filename != null && filename.length() > 0 && !filename.equals(loadingFilename) ) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if ( filename.equals(pendingFilename) ){ pendingFilename = ""; }
        }
    }

    /**
     * Writes only when something has changed since the last confirmed save. startSaver's own
     * guards can still drop the request.
     */
    private void saveCurrent(){
        if ( hasChangedSinceSave() ) {
            long startSave = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasChangedSinceSave(){
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Returns without action for an empty name, a null map, or a file whose save is still in
     * flight. The map is registered under filename before the saver starts, because the saver
     * intent carries only the filename.
     */
    private void startSaver(String filename, AudioCacheMap cache){
        if ( filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename) ){ return; }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cache);
        saverIntent.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Called when a loader started by loadAndMerge reports LOADED. It refuses the current file and
     * any file with no registered map, returning false. Otherwise the current map is merged into
     * the loaded one, and the loaded map becomes the working map under currentFilename. The old
     * file is then deleted from app storage in the background, marked not found and dropped from
     * the registry.
     */
    private boolean mergeAndDelete(String filename){
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename) ) {
            AudioCacheMap deletingCache = getCacheMap(filename);
            if ( deletingCache != null ) {
                if (deletingCache != null) {
                    deletingCache.deleteListener = deleteListener;
                    deletingCache.statusListener = statusCallback;
                    if (deletingCache != cacheMap) {
                        if (cacheMap != null) {
                            deletingCache.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap = deletingCache;
                    putCacheMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loader read it.
                final File cacheFile = getFileStreamPath(filename);
                final String rootPath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            // The result of deleting the merged cache file is not used.
                        }
                    }).execute(rootPath);
                }
                // Marked at once, without waiting for the delete, so that a later loadAndMerge for
                // this file is skipped even if the delete fails.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request. The request carries the
     * current cache file, so a CANCELLED broadcast that follows matches currentTarget in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri){
        if ( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
            CacheState state = cacheMap.getStatus(fromUri);
            if ( state == CacheState.QUEUED || state == CacheState.DOWNLOADING ) {
                Intent cancelIntent = new Intent("com.mivorio.dev665280.app722722.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev665280.app722722.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as the item is marked downloaded and caching is enabled, before the
     * background delete ends, and even when the stored path is empty and nothing is done. If the
     * file is already missing, the flags are reset at once without a broadcast. Otherwise they are
     * reset, with a DELETED broadcast, only after a successful delete.
     */
    public final boolean deleteCached(final String fromUri){
        if ( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
            if ( CacheSettings.isCacheEnabled() ) {
                if ( cacheMap.isDownloaded(fromUri) ) {
                    final String toPath = cacheMap.getPath(fromUri);
                    if ( toPath != null && toPath.length() > 0 ) {
                        final File file = new File(toPath);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean downloadWithDefaults(String fromUri){
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true for a url already queued, without counting it again. For everything else the
     * counter is raised and the foreground notification shown before the checks, so each early
     * exit below calls decrementActive. Example: an empty fromUri raises the count to 1, falls to
     * the bottom, and drops it back to 0, which stops the foreground.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent stopAction){
        if ( isQueued(fromUri) ){ return true; }

        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
        if ( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
            // A cached item is reported with ALREADY_IN_CACHE only if its file still exists. If
            // the file has vanished, the code falls through and downloads it again.
            if ( !overwrite && cacheMap.isDownloaded(fromUri) ) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if ( file.exists() ) {
                    cacheMap.setStatus(fromUri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    decrementActive();
                    return true;
                }
            }
            // With caching disabled, the request falls through to decrementActive and returns
            // false.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                // The result of mkdirs is not checked. It creates the cache directory if needed
                // before the downloader writes TO_PATH.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The checksum is computed and stored on the item before TO_PATH is read from the
                // map for the request.
                String checksum = cacheMap.createChecksum(fromUri);
                cacheMap.setChecksum(fromUri, checksum);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev665280.app722722.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that was current when it started.
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the result belongs to the working map or must go to the updater.
                intent.putExtra("com.mivorio.dev665280.app722722.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TIMESTAMP", System.currentTimeMillis());
                if ( stopAction != null ){
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", stopAction);
                }
                intent.putExtra("com.mivorio.dev665280.app722722.extra.OVERWRITE", false);
                // Tells the downloader to reject text/html responses, which the accept header
                // alone does not exclude.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev665280.app722722.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The url is recorded as in flight only after the downloader has been started, and
                // it stays there until a downloader or updater result removes it.
                addQueued(fromUri);
                return true;
            }
        }
        decrementActive();
        return false;
    }

    public final boolean isItemDownloaded(String url){
        // Uses contains on the map, whereas hasCachedItem checks isDownloaded.
        return (cacheMap != null && cacheMap.contains(url));
    }

    public final CacheItem getCacheItem(String url){
        return (cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty());
    }

    public final boolean hasCachedItem(String url){
        return (cacheMap != null && cacheMap.isDownloaded(url));
    }

    public final String getCachedPath(String url){
        return (cacheMap != null ? cacheMap.getPath(url) : "");
    }

    public final void setItemFlag(String url, boolean value){
        if ( cacheMap != null ) {
            cacheMap.setDownloaded(url, value);
        }
    }

    public final void setItemStatus(String url, CacheState status){
        if ( cacheMap != null ) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setItemProgress(String url, int progress){
        if ( cacheMap != null ) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * filename must not be null. Files marked not found and the current file are skipped. Unlike
     * loadFile, this sets no loadingFilename, so repeated calls each start a loader. The
     * MERGE_AND_DELETE flag makes the loader receiver send the result to mergeAndDelete.
     */
    public final void loadAndMerge(String filename){
        boolean notFound = false;
        if ( filename.length() > 0 ) {
            if ( filename.length() > 0 ) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if ( !notFound && !filename.equals(currentFilename) ) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.dev665280.app722722.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with a non-null action; either being null throws here.
        String action = intent.getAction();
        if ( action.equals("com.mivorio.dev665280.app722722.AudioCache.action.START") ){

        }
        else if ( action.equals("com.mivorio.dev665280.app722722.AudioCache.action.SAVE_CACHE") ){
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.ONLY_IF_CHANGED", false);
            String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current file. If that is empty
            // too, startSaver ignores the request.
            if ( filename == null || filename.length() == 0 ){
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }
            // Example: ONLY_IF_CHANGED false always saves, while true saves only when
            // lastChangeTime is later than lastSaveTime.
            if ( !ifChanged || hasChangedSinceSave() ) {
                saveCache(filename);
            }
        }
        else if ( action.equals("com.mivorio.dev665280.app722722.AudioCache.action.LOAD_CACHE") ){
            String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
            if ( filename == null || filename.length() == 0 ){
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }
            // With no extra and no current file, loadFile gets "" or null and does nothing.
            loadFile(filename);
        }
        else if ( action.equals("com.mivorio.dev665280.app722722.AudioCache.action.SET_ITEM") ){

        }
        else if ( action.equals("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD") ){
            download(
                    intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT")
            );
        }
        else if ( action.equals("com.mivorio.dev665280.app722722.AudioCache.action.DELETE") ){
            String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY means Android does not restart the service with a null intent after
        // killing it, which the action check above could not handle.
        return Service.START_NOT_STICKY;
    }

    /**
     * Reacts only to the file named in savingFilename, so stale saver results are ignored. Each
     * outcome clears savingFilename so that the next save can start, then loads any pending file.
     * Only SAVED advances lastSaveTime, so after a cancelled or failed save the map still counts
     * as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev665280.app722722.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev665280.app722722.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ){
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.mivorio.dev665280.app722722.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ){
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.mivorio.dev665280.app722722.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ){
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads started by loadFile and by loadAndMerge, told apart by the MERGE_AND_DELETE
     * extra. A plain LOADED is applied only while its file is still current. A LOADED for a file
     * that is no longer current is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if ( intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.MERGE_AND_DELETE", false) ){
                    if ( mergeAndDelete(filename) ){
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {

                    // loadingFilename is cleared only after this call. So if no map was registered
                    // for the file, the loadFile inside setCurrentFile still sees the same name in
                    // flight and does not start another loader.
                    setCurrentFile(filename, true);

                    if ( filename.equals(pendingFilename) ){
                        pendingFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ( "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                if ( (filename != null) && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ( "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                // For a merge, a missing file is remembered so that loadAndMerge does not try it
                // again. For a plain load, only the load in flight raises an error.
                if ( intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.MERGE_AND_DELETE", false) ){
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( (filename != null) && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ( "com.mivorio.dev665280.app722722.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast or a not-found mark.
                if ( !intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.MERGE_AND_DELETE", false) ){
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each branch acts only if the request was tagged with the current cache file or the working
     * map already contains the url. Results for other files are either ignored or, for DOWNLOADED,
     * sent to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.AUDIO_CACHE_FILENAME");
            boolean currentTarget = (cacheFile != null && cacheFile.equals(currentFilename));
            if ( "com.mivorio.dev665280.app722722.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (currentTarget || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    // Adds the url to the in-flight set, so that the later DOWNLOADED, CANCELLED
                    // or ERROR result is treated as queued.
                    addQueued(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ( "com.mivorio.dev665280.app722722.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentTarget || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        if ( intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false) ){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT");
                            if ( autoplayIntent != null ){
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e){
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }
                        // Computed before removeQueued, because after the removal isQueued would
                        // always be false and the counter would never be released.
                        boolean decrement = currentTarget || isQueued(fromUri);
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            decrementActive();
                        }
                    }
                    // Downloads for another cache file are recorded there by the updater.
                    if (!currentTarget) {
                        // Runs even when the current map also contains the url, so both maps may
                        // record the same download. A null cache file makes queueUpdate do
                        // nothing.
                        String toPath = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.TO_PATH");
                        queueUpdate(cacheFile, fromUri, toPath, intent);
                    }
                }
            }
            else if ( "com.mivorio.dev665280.app722722.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (currentTarget || cacheMap.contains(fromUri))) {

                    // Missing byte counts default to 0, and both values are narrowed to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev665280.app722722.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev665280.app722722.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.TO_PATH");
                    String filename = toPath != null ? fileName(toPath) : "";
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the id passed to startForeground, so this updates the foreground
                    // notification in place instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ( "com.mivorio.dev665280.app722722.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentTarget || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        // The counter is released only for requests tagged with the current file
                        // or still in the in-flight set.
                        if (currentTarget || isQueued(fromUri)) {
                            removeQueued(fromUri);
                            decrementActive();
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev665280.app722722.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentTarget || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out with ERROR_MESSAGE but no FILE
                        // extra. Without a message, the generic error is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }

                        if (currentTarget || isQueued(fromUri)) {
                            removeQueued(fromUri);
                            decrementActive();
                        }

                    }
                }
            }
        }
    }

    /**
     * Receives results of requests made by queueUpdate for cache files that were not current.
     * SAVED fires any autoplay intent and always broadcasts DOWNLOADED. Each of the three outcomes
     * releases the counter only for a key still in the in-flight set, so keys already released are
     * not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }
                    if ( isQueued(key) ){
                        removeQueued(key);
                        broadcastDownloaded(key, toPath);
                        decrementActive();
                    }
                    else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if ( isQueued(key) ){
                        removeQueued(key);
                        decrementActive();
                    }
                }
            }
            else if ("com.mivorio.dev665280.app722722.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if ( isQueued(key) ){
                        removeQueued(key);
                        decrementActive();
                    }
                }
            }
        }
    }
}
