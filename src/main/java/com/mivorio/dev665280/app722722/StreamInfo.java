package com.mivorio.dev665280.app722722;

/**
 * What a SHOUTcast v1 server says of its live stream on its status page (/7.html), one line of
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 when the stream is down, any other value when it is up. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    protected String songTitle = "";

    /** The answer for a lookup that failed or was skipped; compared by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The status line's fields; the song title, the last one, may hold commas. */
    static StreamInfo parse(String statusLine) {
        String[] fields = statusLine.trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a status line: " + statusLine);
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
