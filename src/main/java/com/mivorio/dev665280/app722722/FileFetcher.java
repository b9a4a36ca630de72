package com.mivorio.dev665280.app722722;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** HTTP download of one URL into a file, for FileDownloader. */
public final class FileFetcher {

    /** Follows a transfer; FileFetcher calls it on the downloading thread. */
    public interface TransferCallback {
        /** Bytes to receive between two progress reports. Read after setTotalBytes. */
        int getUpdateThreshold();

        /** Reports the bytes received so far; returning true cancels the transfer. */
        boolean onProgress(long bytesSoFar);

        /** The size the server announced, or 0 when it announced none. Called first. */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Prepares a GET of the URL; nothing is sent until the response is read. Only http and https
     * URLs are accepted: any other throws an IOException.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's media type, parameters left out, is one of the given ones
     * (case ignored). Sends the request if it has not been sent.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptableTypes) {
            if (mediaType.equals(type.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to the file. The body goes to "<file>.part" first and takes the
     * file's name only when it is complete, so a cancelled or failed transfer leaves no file that
     * could pass for a download. Progress is reported each time the threshold is passed and once at
     * the end. A status other than 200 throws an IOException.
     */
    public static void download(HttpURLConnection connection, File file, TransferCallback callback) throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = callback.getUpdateThreshold();
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= threshold) {
                        reported = bytes;
                        cancelled = callback.onProgress(bytes);
                    }
                }
            }
            if (!cancelled && reported != bytes) {
                cancelled = callback.onProgress(bytes);
            }
            if (!cancelled) {
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot rename " + part + " to " + file);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
