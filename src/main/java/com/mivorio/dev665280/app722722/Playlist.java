package com.mivorio.dev665280.app722722;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A page's list of tracks with its current index and its shuffle and repeat modes. The pages build
 * it from their four resource arrays (files, titles, descriptions, track types) with a
 * PlaylistExpander; their PlaylistManager saves it to a JSON file and loads it again with a
 * PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** When the items are made from the track arrays: AUTOMATIC, as soon as the playlist is built. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL), or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    private static final Random random = new Random();

    /** The owner's id, the class name of the page the playlist belongs to. */
    public String id;
    public String name;
    /** The storage path, "RadioNNNNNN/radio_playlist_...". */
    public String path;
    /** The asset folder the asset tracks' uris are relative to; null for the assets' root. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** -1 when no track is current. */
    public int currentIndex = -1;

    /** The track arrays the items were made from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    // Descriptive data the PlaylistManagers carry over from the playlist they expand.
    public String title, description, author, category, imageUrl, link, album, artist, artwork, genre;
    public String artworkUrl, albumArt, artUrl, image, copyright, subtitle, notes, credits, creator;
    public String annotation, info, details, options, extras, settings, extra, extraData, url, location;
    public String artistId, expiryDate, lentDate, namePrefix, defaultTitle, categoryName;
    public String baseUrl, filesPath, titlesPath, descriptionsPath, baseDir, baseFilename, filesFormat;
    public String filesAreRelativeToBaseUrl, defaultUrlPath, mp3UrlPrefix, mp4UrlPrefix, aacUrlPrefix;
    public String playlistUrl, maxItems, userName, password, creationTime, expirationInterval;
    public String trackIndex, playMode, position, repeat, shuffle, repeatEntireList, sequence, count;

    protected final List<AudioItem> items = new ArrayList<AudioItem>();

    /** Nothing needs preparing before a playlist is used; kept for the pages that ask. */
    public static void prepare() {
    }

    /** A playlist needs expanding when its track arrays have entries. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        return resources.getStringArray(trackTypesResId).length > 0
                && resources.getStringArray(filesResId).length > 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item at the index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the item, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with the uri, -1 if absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. Shuffle picks another track at random. Otherwise the index steps on,
     * and past the end it wraps to the first track on a manual step or with repeat all, and ends
     * (-1) otherwise. A track that ends under repeat one is played again.
     */
    public void next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            boolean hasCurrent = isValidIndex(currentIndex);
            int index = random.nextInt(hasCurrent ? size - 1 : size);
            currentIndex = hasCurrent && index >= currentIndex ? index + 1 : index;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /** Moves to the previous track; before the first one it wraps to the last. */
    public void previous() {
        int size = items.size();
        currentIndex = size == 0 ? -1 : currentIndex > 0 ? Math.min(currentIndex, size) - 1 : size - 1;
    }

    /** The same list: the same owner and the same tracks in the same order. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || id == null || !id.equals(other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Equal to the other playlist: the same list at the same current track. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other)
                && ((Playlist) other).currentIndex == currentIndex;
    }

    /**
     * Builds a playlist: the page sets its path, modes and id, gives it the track arrays, and
     * build() makes the items. A PlaylistManager starts it from an earlier playlist's id and name
     * and copies that playlist's descriptive data. The manager may cancel it from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes the four track arrays from the page's resources. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Takes the four track arrays, index-parallel: file (uri), title, description, track type. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Makes one item per file and returns the playlist, or null once cancelled. */
        public Playlist build() {
            started = true;
            items.clear();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count && !cancelled; i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
            }
            finished = true;
            return cancelled ? null : this;
        }

        private static String valueAt(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started building yet. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files. The state may
     * be set to CANCELLED from another thread while a file is read.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file read was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** For reading a file. */
        public PlaylistLoader() {
        }

        /** For writing the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("saved");
                    setState(LoadState.DONE);
                }
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            } finally {
                in.close();
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.path = json.optString("path", null);
            p.folder = json.optString("folder", null);
            p.currentIndex = json.optInt("currentIndex", -1);
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                p.items.add(new AudioItem(item.optString("uri"), item.optString("title"),
                        item.optString("description"), item.optString("type")));
            }
            return p;
        }

        /** Writes the playlist, stamped with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONObject out = new JSONObject();
                out.put("saved", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("path", playlist.path);
                out.put("folder", playlist.folder);
                out.put("currentIndex", playlist.currentIndex);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name));
                }
                out.put("items", array);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** A cancel set from another thread stays. */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }
    }
}
