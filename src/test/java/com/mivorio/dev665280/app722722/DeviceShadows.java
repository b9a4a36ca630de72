package com.mivorio.dev665280.app722722;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Function;

/**
 * The parts of a phone that {@link Device} needs inside Android's own classes, as Robolectric
 * shadows. A test that uses Device names them in its config:
 * {@code @Config(shadows = {DeviceShadows.Binding.class, DeviceShadows.Player.class, DeviceShadows.Retriever.class,
 * DeviceShadows.Dialogs.class})}.
 */
public final class DeviceShadows {

    private DeviceShadows() {
    }

    /**
     * Managed dialogs as on a phone: prepared each time they are shown (Robolectric prepares them
     * only when it makes them), and dismissed when removed (Robolectric only forgets them).
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog shown = getDialogById(id);
            if (shown != null) {
                try {
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(activity, id, shown, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog shown = getDialogById(id);
            if (shown != null) {
                shown.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /** bindService and unbindService go to the running Device, which connects the real service. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Device device = Device.current;
            return device != null ? device.bindService(intent, connection, flags)
                    : super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            Device device = Device.current;
            if (device == null || !device.unbindService(connection)) {
                super.unbindService(connection);
            }
        }

        @Resetter
        public static void reset() {
            Device.current = null;
        }
    }

    /**
     * MediaPlayer takes any source: a file, an asset, a web address. The duration is the file's
     * real one; a stream without a length (a live station) plays until stopped. A source that
     * cannot be read fails in setDataSource.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /** The address of a live stream set as the source; null for anything else. */
        private String liveUrl;
        /** While a live stream plays, its connection stays open, as a phone's player keeps it. */
        private volatile InputStream listening;

        @Implementation
        @Override
        protected void start() {
            super.start();
            if (liveUrl != null && listening == null) {
                final String url = liveUrl;
                Thread thread = new Thread(() -> {
                    try (InputStream in = new URL(url).openStream()) {
                        listening = in;
                        byte[] buffer = new byte[8192];
                        while (listening == in && in.read(buffer) > 0) {
                            // the sound goes nowhere
                        }
                    } catch (IOException e) {
                        // hung up, or the station went away
                    }
                }, "device-stream");
                thread.setDaemon(true);
                thread.start();
            }
        }

        @Implementation
        @Override
        protected void _pause() {
            hangUp();
            super._pause();
        }

        @Implementation
        @Override
        protected void _stop() {
            hangUp();
            super._stop();
        }

        @Implementation
        @Override
        protected void _reset() {
            hangUp();
            super._reset();
        }

        @Implementation
        @Override
        protected void _release() {
            hangUp();
            super._release();
        }

        private void hangUp() {
            InputStream in = listening;
            listening = null;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            describe(DataSource.toDataSource(path), path, () -> MediaFile.of(path, false));
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) throws IOException {
            describe(DataSource.toDataSource(uri, headers), uri, () -> MediaFile.of(uri, false));
            super.setDataSource(uri, headers);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) throws IOException {
            describe(DataSource.toDataSource(context, uri), uri.toString(), () -> MediaFile.of(context, uri, false));
            super.setDataSource(context, uri);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            describe(DataSource.toDataSource(context, uri, headers), uri.toString(), () -> MediaFile.of(context, uri, false));
            super.setDataSource(context, uri, headers);
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            describe(DataSource.toDataSource(fd, offset, length), null, () -> MediaFile.of(fd, offset, length));
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        @Override
        protected void setDataSource(AssetFileDescriptor afd) throws IOException {
            describe(DataSource.toDataSource(afd), null,
                    () -> MediaFile.of(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
            super.setDataSource(afd);
        }

        /** Describes the source to the player; an address of an endless stream is kept as liveUrl. */
        private void describe(DataSource source, String address, MediaFile.Opener opener) {
            liveUrl = null;
            try {
                long duration = opener.open().durationMillis();
                addMediaInfo(source, mediaInfo(duration));
                if (duration < 0 && address != null && address.startsWith("http")) {
                    liveUrl = address;
                }
                addException(source, (IOException) null); // it may have failed before: no longer
            } catch (IOException e) {
                addException(source, e);
            }
        }

        /** A source of the given length; -1 is a stream without end, whose completion never comes. */
        static MediaInfo mediaInfo(long durationMillis) {
            MediaInfo info = new MediaInfo(durationMillis < 0 ? Integer.MAX_VALUE : (int) durationMillis, 0);
            if (durationMillis < 0) {
                info.duration = -1;
            }
            return info;
        }

        @Resetter
        public static void reset() {
            ShadowMediaPlayer.resetStaticState();
        }
    }

    /** MediaMetadataRetriever reads the real tags, duration and bitrate of the file behind any source. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private Mp3File mp3;

        @Implementation
        protected void setDataSource(String path) {
            read(() -> MediaFile.of(path, true));
        }

        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            read(() -> MediaFile.of(uri, true));
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            read(() -> MediaFile.of(context, uri, true));
        }

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            read(() -> MediaFile.of(fd, offset, length));
        }

        @Implementation
        protected void setDataSource(MediaDataSource source) {
            read(() -> MediaFile.of(source));
        }

        private void read(MediaFile.Opener opener) {
            mp3 = null;
            try {
                mp3 = opener.open().mp3();
            } catch (IOException e) {
                // What the platform throws for a source it cannot open.
                throw new IllegalArgumentException("setDataSource failed: " + e.getMessage(), e);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (mp3 == null) {
                return null;
            }
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_TITLE:
                    return tag(ID3v1::getTitle);
                case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                    return tag(ID3v1::getArtist);
                case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                    return tag(ID3v1::getAlbum);
                case MediaMetadataRetriever.METADATA_KEY_YEAR:
                    return tag(ID3v1::getYear);
                case MediaMetadataRetriever.METADATA_KEY_GENRE:
                    return tag(ID3v1::getGenreDescription);
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return Long.toString(mp3.getLengthInMilliseconds());
                case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                    // The platform gives bits per second.
                    return Integer.toString(mp3.getBitrate() * 1000);
                case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                    return "audio/mpeg";
                case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                    return "yes";
                default:
                    return null;
            }
        }

        /** A tag's field, from the ID3v2 tag, else from the ID3v1 tag; null when neither has it. */
        private String tag(Function<ID3v1, String> field) {
            for (ID3v1 tag : new ID3v1[] {mp3.getId3v2Tag(), mp3.getId3v1Tag()}) {
                String value = tag == null ? null : field.apply(tag);
                if (value != null && !value.trim().isEmpty()) {
                    return value.trim();
                }
            }
            return null;
        }
    }

    /** The bytes behind a media source, copied to a temporary file, and what they hold. */
    static final class MediaFile {
        /** How much of an endless stream is read for its tags: a few seconds at a radio bitrate. */
        private static final int STREAM_START_BYTES = 16 * 1024;
        private static final int STREAM_START_MILLIS = 2000;

        interface Opener {
            MediaFile open() throws IOException;
        }

        private final File file;

        private MediaFile(File file) {
            this.file = file;
        }

        /** A path, a file:// address, or an http(s) address (see {@link #download}). */
        static MediaFile of(String source, boolean streamStart) throws IOException {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                return download(source, streamStart);
            }
            String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
            File file = new File(path);
            if (!file.isFile()) {
                throw new IOException("no such file: " + path);
            }
            return new MediaFile(file);
        }

        static MediaFile of(Context context, Uri uri, boolean streamStart) throws IOException {
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                try (AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (afd == null) {
                        throw new IOException("cannot open " + uri);
                    }
                    return of(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            return of(uri.toString(), streamStart);
        }

        /** A range of an open file (an asset's); the descriptor is read in place and left open. */
        static MediaFile of(FileDescriptor fd, long offset, long length) throws IOException {
            @SuppressWarnings("resource") // closing the channel would close the caller's descriptor
            FileChannel channel = new FileInputStream(fd).getChannel();
            long end = Math.min(channel.size(), length < 0 ? Long.MAX_VALUE : offset + length);
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.max(0, end - offset));
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
                // positional reads leave the descriptor's own position alone
            }
            return copy(buffer.array());
        }

        static MediaFile of(MediaDataSource source) throws IOException {
            byte[] bytes = new byte[(int) Math.max(0, source.getSize())];
            int done = 0;
            while (done < bytes.length) {
                int n = source.readAt(done, bytes, done, bytes.length - done);
                if (n <= 0) {
                    break;
                }
                done += n;
            }
            return copy(bytes);
        }

        /**
         * Downloads an http(s) address. A response without a length is a live stream: with
         * streamStart its first seconds are read (enough for the frames' bitrate), else nothing
         * is read and the source counts as endless.
         */
        static MediaFile download(String url, boolean streamStart) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(STREAM_START_MILLIS);
            connection.setReadTimeout(STREAM_START_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                boolean live = connection.getContentLengthLong() < 0;
                if (live && !streamStart) {
                    return new MediaFile(null);
                }
                File file = File.createTempFile("device-media", ".mp3");
                file.deleteOnExit();
                long stopAt = System.currentTimeMillis() + STREAM_START_MILLIS;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        total += n;
                        if (live && (total >= STREAM_START_BYTES || System.currentTimeMillis() > stopAt)) {
                            break;
                        }
                    }
                }
                return new MediaFile(file);
            } finally {
                connection.disconnect();
            }
        }

        private static MediaFile copy(byte[] bytes) throws IOException {
            File file = File.createTempFile("device-media", ".mp3");
            file.deleteOnExit();
            Files.write(file.toPath(), bytes);
            return new MediaFile(file);
        }

        /** The file's length in milliseconds, or -1 for an endless stream. */
        long durationMillis() throws IOException {
            return file == null ? -1 : mp3().getLengthInMilliseconds();
        }

        Mp3File mp3() throws IOException {
            try {
                return new Mp3File(file);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("not an MP3 file: " + e.getMessage(), e);
            }
        }
    }
}
