// Stand-in for a SHOUTcast v1 radio station on loopback: a small real server (JDK only) with an endless MP3 /live stream, the /7.html status line and plain /files/ downloads.
package stubs.station;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves, on 127.0.0.1:
 * <ul>
 *   <li>{@code GET /live} (also {@code /;}): an endless MP3 stream looping the frames of {@code live.mp3}
 *       from the files directory, paced at its bitrate after a short burst; ICY metadata on request
 *       ({@code Icy-MetaData: 1});</li>
 *   <li>{@code GET /7.html}: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *       UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>} computed from the live state;</li>
 *   <li>{@code GET|HEAD /files/NAME}: the files of the files directory.</li>
 * </ul>
 * The port is set in one place only: the {@code station_live_url} string of {@value #STATION_XML}.
 */
public final class StationServer {
    public static final String STATION_XML = "src/main/res/values/station.xml";
    public static final String FILES_DIR = "stubs/station/files";
    public static final String LIVE_FILE = "live.mp3";
    public static final String STATION_NAME = "Mivorio Test Station";
    static final int META_INT = 16000;      // audio bytes between two ICY metadata blocks
    static final double BURST_SECONDS = 2;  // sent at once so a client can start playing quickly
    static final int CHUNK = 1024;

    private final int requestedPort;
    private final Path filesDir;
    private volatile List<String> titles = List.of(
            "Mivorio Ensemble - Morning Tune",
            "Loopback Quartet - Evening Signal, Part 1",
            "Mivorio Test Station - Station Loop (Live)");
    private volatile long titleMillis = 10_000;
    private volatile int maxListeners = 32;
    private volatile boolean streamUp = true;
    private volatile boolean running;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;
    private Mp3 live;
    private long startedAt;

    /** A server for {@code port} (0 picks a free one) serving {@code filesDir}; call {@link #start()}. */
    public StationServer(int port, Path filesDir) {
        this.requestedPort = port;
        this.filesDir = filesDir.toAbsolutePath().normalize();
    }

    /** Creates and starts a server on {@code port} serving {@code filesDir}. */
    public static StationServer start(int port, Path filesDir) throws IOException {
        return new StationServer(port, filesDir).start();
    }

    /** Starts the project's station on its configured port unless something already answers there; returns it, or null if it was already running. */
    public static StationServer ensureRunning(Path projectDir) throws IOException {
        int port = configuredPort(projectDir);
        if (isReachable(port)) return null;
        try {
            return start(port, projectDir.resolve(FILES_DIR));
        } catch (IOException e) {
            if (isReachable(port)) return null; // someone else started it meanwhile
            throw e;
        }
    }

    public synchronized StationServer start() throws IOException {
        if (running) return this;
        live = Mp3.parse(Files.readAllBytes(filesDir.resolve(LIVE_FILE)));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 64);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-" + s.getAddress().getPort());
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", guarded(this::root));
        s.createContext("/live", guarded(this::live));
        s.createContext("/7.html", guarded(this::status));
        s.createContext("/files/", guarded(this::file));
        current.set(0);
        peak.set(0);
        unique.clear();
        startedAt = System.currentTimeMillis();
        running = true;
        server = s;
        // The dispatcher thread inherits daemon-ness from the thread that starts it.
        Thread starter = new Thread(s::start, "station-starter");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    /** Stops the server and drops all listeners. */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public boolean isRunning() { return running; }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Switches the stream source on or off; off drops current listeners and refuses new ones (STREAMSTATUS 0). */
    public void setStreamUp(boolean up) { streamUp = up; }
    public boolean isStreamUp() { return streamUp; }
    public void setMaxListeners(int max) { maxListeners = max; }
    public void setTitles(List<String> songTitles) { titles = List.copyOf(songTitles); }
    public void setTitleSeconds(double seconds) { titleMillis = Math.max(1, (long) (seconds * 1000)); }

    public int currentListeners() { return current.get(); }
    public int peakListeners() { return peak.get(); }
    public int uniqueListeners() { return unique.size(); }
    public int maxListeners() { return maxListeners; }
    public int bitrateKbps() { return live.kbps; }

    public String currentTitle() {
        List<String> t = titles;
        return t.get((int) ((System.currentTimeMillis() - startedAt) / titleMillis % t.size()));
    }

    /** The body of /7.html at this moment. */
    public String statusLine() {
        return "<html><body>" + current.get() + "," + (streamUp ? 1 : 0) + "," + peak.get() + ","
                + maxListeners + "," + unique.size() + "," + live.kbps + "," + currentTitle() + "</body></html>";
    }

    // ---- configuration -------------------------------------------------------------------------

    /** The port of the {@code station_live_url} string in the project's {@value #STATION_XML}. */
    public static int configuredPort(Path projectDir) {
        String url = stringResource(projectDir.resolve(STATION_XML), "station_live_url");
        int port = URI.create(url.trim()).getPort();
        if (port <= 0) throw new IllegalStateException("no port in station_live_url: " + url);
        return port;
    }

    /** {@code http://127.0.0.1:PORT} for the project's configured port. */
    public static String baseUrl(Path projectDir) {
        return "http://127.0.0.1:" + configuredPort(projectDir);
    }

    static String stringResource(Path xml, String name) {
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(xml.toFile()).getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                if (name.equals(e.getAttribute("name"))) return e.getTextContent();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + xml, e);
        }
        throw new IllegalStateException("no string '" + name + "' in " + xml);
    }

    /** True if something accepts TCP connections on 127.0.0.1:port. */
    public static boolean isReachable(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- handlers ------------------------------------------------------------------------------

    private interface Handler { void handle(HttpExchange ex) throws IOException; }

    private static HttpHandler guarded(Handler h) {
        return ex -> {
            try {
                String m = ex.getRequestMethod();
                if (m.equals("GET") || m.equals("HEAD")) h.handle(ex); else reply(ex, 405, "method not allowed");
            } finally {
                ex.close();
            }
        };
    }

    private void root(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/;")) live(ex); else reply(ex, 404, "not found");
    }

    private void status(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/7.html")) { reply(ex, 404, "not found"); return; }
        ex.getResponseHeaders().set("Content-Type", "text/html");
        send(ex, statusLine().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path p = filesDir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !p.getParent().equals(filesDir)
                || !Files.isRegularFile(p)) {
            reply(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        send(ex, Files.readAllBytes(p));
    }

    private void live(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/live") && !path.equals("/;")) { reply(ex, 404, "not found"); return; }
        if (!streamUp) { reply(ex, 503, "stream source is down"); return; }
        if (current.get() >= maxListeners) { reply(ex, 503, "server full"); return; }
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Cache-Control", "no-cache");
        h.set("icy-name", STATION_NAME);
        h.set("icy-genre", "Test");
        h.set("icy-pub", "0");
        h.set("icy-br", Integer.toString(live.kbps));
        if (meta) h.set("icy-metaint", Integer.toString(META_INT));
        if (ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            // This answers with an HTTP/1.1 chunked response, unlike a SHOUTcast v1 server, which
            // replies with an ICY 200 OK status line and sends the stream unchunked.
            ex.sendResponseHeaders(200, 0); // chunked, no end
            stream(ex.getResponseBody(), meta);
        } catch (IOException | InterruptedException gone) {
            // the listener hung up, or the server stopped
        } finally {
            current.decrementAndGet();
        }
    }

    /** Loops the live source's frames, paced at its average byte rate after a short burst. */
    private void stream(OutputStream out, boolean meta) throws IOException, InterruptedException {
        byte[] audio = live.frames;
        double bytesPerSecond = audio.length / live.seconds;
        long start = System.nanoTime();
        long sent = 0;
        int pos = 0;
        int untilMeta = META_INT;
        while (running && streamUp) {
            int n = Math.min(CHUNK, audio.length - pos);
            if (meta) n = Math.min(n, untilMeta);
            out.write(audio, pos, n);
            pos = (pos + n) % audio.length;
            sent += n;
            if (meta && (untilMeta -= n) == 0) {
                out.write(metadataBlock(currentTitle()));
                untilMeta = META_INT;
            }
            out.flush();
            long wait = start + (long) ((sent / bytesPerSecond - BURST_SECONDS) * 1e9) - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
    }

    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title.replace("'", "`") + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
        if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(body);
    }

    // ---- MP3 -----------------------------------------------------------------------------------

    /** The MPEG audio frames of an MP3 file (ID3v2 tag and a Xing/Info header frame left out). */
    static final class Mp3 {
        private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        private static final int[] RATES = {44100, 48000, 32000};
        final byte[] frames;
        final double seconds;
        final int kbps;

        private Mp3(byte[] frames, double seconds) {
            this.frames = frames;
            this.seconds = seconds;
            this.kbps = (int) Math.round(frames.length * 8 / seconds / 1000);
        }

        static Mp3 parse(byte[] f) throws IOException {
            int pos = 0;
            if (f.length >= 10 && f[0] == 'I' && f[1] == 'D' && f[2] == '3') {
                pos = 10 + ((f[6] & 0x7f) << 21 | (f[7] & 0x7f) << 14 | (f[8] & 0x7f) << 7 | (f[9] & 0x7f))
                        + ((f[5] & 0x10) != 0 ? 10 : 0);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            double seconds = 0;
            boolean first = true;
            while (pos + 4 <= f.length) {
                int h = (f[pos] & 0xff) << 24 | (f[pos + 1] & 0xff) << 16 | (f[pos + 2] & 0xff) << 8 | (f[pos + 3] & 0xff);
                int version = (h >>> 19) & 3, layer = (h >>> 17) & 3; // version 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5; layer 1: III
                int kbpsIndex = (h >>> 12) & 15, rateIndex = (h >>> 10) & 3, padding = (h >>> 9) & 1;
                if ((h >>> 21) != 0x7ff || version == 1 || layer != 1 || kbpsIndex == 0 || kbpsIndex == 15 || rateIndex == 3) {
                    pos++; // not a Layer III frame header: resync
                    continue;
                }
                boolean v1 = version == 3;
                int rate = RATES[rateIndex] >> (v1 ? 0 : version == 2 ? 1 : 2);
                int samples = v1 ? 1152 : 576;
                int length = samples / 8 * (v1 ? KBPS_V1 : KBPS_V2)[kbpsIndex] * 1000 / rate + padding;
                if (pos + length > f.length) break;
                String head = new String(f, pos, Math.min(length, 64), StandardCharsets.ISO_8859_1);
                if (!(first && (head.contains("Xing") || head.contains("Info")))) {
                    out.write(f, pos, length);
                    seconds += (double) samples / rate;
                }
                first = false;
                pos += length;
            }
            if (out.size() == 0) throw new IOException("no MPEG Layer III frames found");
            return new Mp3(out.toByteArray(), seconds);
        }
    }

    /** Runs the project's station on its configured port until the process is stopped. Argument: the project directory (default "."). */
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        int port = configuredPort(project);
        if (isReachable(port)) {
            System.out.println("station: something already answers on 127.0.0.1:" + port);
            return;
        }
        StationServer station = new StationServer(port, project.resolve(FILES_DIR));
        station.setTitleSeconds(Double.parseDouble(System.getProperty("station.titleSeconds", "10")));
        station.start();
        Runtime.getRuntime().addShutdownHook(new Thread(station::stop));
        System.out.println("station: " + station.baseUrl() + " (/live, /7.html, /files/) serving " + station.filesDir);
        new CountDownLatch(1).await();
    }
}
