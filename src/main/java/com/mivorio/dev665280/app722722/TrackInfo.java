package com.mivorio.dev665280.app722722;

/**
 * The tags of an audio file. As stream information it is a file that is up, with its own title as
 * the song and its own bitrate, and no listeners.
 */
public class TrackInfo extends StreamInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    TrackInfo(String title, String artist, String album, String year, String genre, int bitrate) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.status = 1;
        this.bitrate = bitrate;
        this.songTitle = title != null ? title : "";
    }
}
