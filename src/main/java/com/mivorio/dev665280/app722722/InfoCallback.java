package com.mivorio.dev665280.app722722;

/** Receives the tags an AssetInfoTask or StreamInfoTask read, on the main thread. */
public interface InfoCallback {
    /** The file's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
