package com.mivorio.dev665280.app722722;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a live stream for its status page, /7.html beside the stream's address, and
 * reads the stream information from it.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, StreamInfo> {

    /** The stream could not be reached or read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server's answer is not a status line. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    /** Hears the result of the lookup. */
    public interface ResolveListener {
        /** The stream information, or StreamInfo.empty() when there is none. */
        void onResolved(StreamInfo streamInfo);

        /**
         * The lookup of the stream at the url failed: -1 unreachable, -3 no status page, or the
         * server's HTTP status. onResolved(StreamInfo.empty()) follows.
         */
        void onError(String url, int code);
    }

    private final ResolveListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask2(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer a player with the stream itself, a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = connection.getResponseCode();
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; page.size() < 65536 && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                return StreamInfo.parse(page.toString("UTF-8").replaceAll("<[^>]*>", ""));
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onResolved(info);
    }
}
