package com.mivorio.dev665280.app722722;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, by track URL. The service, its helper services and the
 * pages' background sync all use a map, so every method locks it; listeners are called after the
 * lock is let go.
 *
 * Saved as one JSON object in the app's private files, keyed by URL:
 * {"http://host/a.mp3": {"fileName": "...", "downloaded": true, "state": "DOWNLOADED", "progress": 0}}
 */
public class AudioCacheMap {

    /** Hears of a deleted cached file: the file, the track URL, and whether the delete went. */
    public interface DeleteListener {
        void onDeleted(String cacheFile, String url, boolean result);
    }

    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every state change; null for none. */
    public volatile StatusListener statusListener;

    /**
     * Set by AudioCacheService on each map it uses. AudioCacheService deletes the cached files
     * itself, and no method of the map deletes one, so the map holds it without calling it.
     */
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies every entry of the other map into this one; where both hold a URL, the other wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** A copy of the entry, so a reader on another thread sees one consistent state. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * The local file of a URL in the map. The pages pass an entry's fileName instead of its URL,
     * so a key that is not in the map is taken as a file name in the directory. "" when there is
     * no name.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        String name = item != null ? item.fileName : url;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setDownloaded(String url, boolean downloaded) {
        synchronized (this) {
            itemFor(url).downloaded = downloaded;
        }
    }

    /** The status listener hears of the change only when the state really changes. */
    public void setStatus(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(url);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public void setProgress(String url, int progress) {
        synchronized (this) {
            itemFor(url).progress = progress;
        }
    }

    /**
     * The folder the cached files go to, shared by all maps. On Android java.io.tmpdir is the
     * app's cache directory (set when the app starts), so the map needs no Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** MD5 of the URL in hex: the same URL always gets the same cached file. */
    public String createChecksum(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    /** The entry's file is named after its checksum. */
    public void setChecksum(String url, String checksum) {
        synchronized (this) {
            itemFor(url).fileName = checksum;
        }
    }

    /** Writes the map to the app's private file of that name. */
    public void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("fileName", item.fileName);
                    value.put("downloaded", item.downloaded);
                    value.put("state", item.state.name());
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; an unreadable
     * one an IOException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString());
            Iterator<String> urls = json.keys();
            while (urls.hasNext()) {
                String url = urls.next();
                JSONObject value = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.fileName = value.getString("fileName");
                item.downloaded = value.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.progress = value.getInt("progress");
                map.items.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    /** The entry of the URL, made on the first write. Called with the lock held. */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
