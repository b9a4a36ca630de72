package com.mivorio.dev665280.app722722;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track information lookup, run off the main thread; its listener hears the result on the main
 * thread, unless the task was cancelled first.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags the retriever holds after setDataSource, with the bitrate in kbit/s. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0);
    }
}
