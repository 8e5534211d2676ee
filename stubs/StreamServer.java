/*
 * Stand-in for the internet radio station and file host that the app's sample tracks point at
 * (http://localhost:8765/...). It is not a real streaming server: it serves the files of the
 * assets folder, loops one bundled tone as a "live" stream and answers a SHOUTCAST v1 style
 * status page computed from its own listener counts. It binds the loopback address only.
 *
 *   java stubs/StreamServer.java [port] [assetsFolder]     (defaults: 8765, src/main/assets)
 *   -Dassets=<folder> sets the assets folder, -Dtitle=<text> the live stream's title.
 *
 *   GET /files/<name>  the file <name> of the assets folder (404 when missing)
 *   GET /slow/<name>   the same file, 1 KB every 100 ms, so a download can be cancelled midway
 *   GET /live          tone_a.wav sent again and again (chunked) while the client stays connected
 *   GET /7.html        CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *                      BITRATE,SONGTITLE of the live stream
 *   GET /html          an HTML page, for clients that must refuse HTML when they ask for audio
 *
 * Tests in the same JVM use StreamServer.start(port, assets), port() and stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final String LIVE_FILE = "tone_a.wav";

    private final HttpServer http;
    private final ExecutorService threads;
    private final Path assets;
    private final byte[] tone;
    private final int bitrate;
    private final String title;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> addresses = ConcurrentHashMap.newKeySet();

    private StreamServer(int port, Path assets) throws IOException {
        this.assets = assets.toAbsolutePath().normalize();
        tone = Files.readAllBytes(this.assets.resolve(LIVE_FILE));
        // WAV header: the byte rate is the little-endian int at offset 28.
        int byteRate = (tone[28] & 0xff) | (tone[29] & 0xff) << 8 | (tone[30] & 0xff) << 16
                | (tone[31] & 0xff) << 24;
        bitrate = byteRate * 8 / 1000;
        title = System.getProperty("title", LIVE_FILE.substring(0, LIVE_FILE.lastIndexOf('.')));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stream-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(threads);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the loopback address; port 0 picks a free port (see port()). */
    public static StreamServer start(int port, Path assets) throws IOException {
        StreamServer server = new StreamServer(port, assets);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String folder = args.length > 1 ? args[1] : System.getProperty("assets", "src/main/assets");
        StreamServer server = start(port, Paths.get(folder));
        System.out.println("listening on port " + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()), false);
            } else if (path.startsWith("/slow/")) {
                sendFile(exchange, path.substring("/slow/".length()), true);
            } else if (path.equals("/live")) {
                sendLive(exchange);
            } else if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", "<html><body>" + listeners.get() + ",1,"
                        + peak.get() + "," + MAX_LISTENERS + "," + addresses.size() + ","
                        + bitrate + "," + title + "</body></html>");
            } else if (path.equals("/html")) {
                sendText(exchange, 200, "text/html",
                        "<html><head><title>Not audio</title></head><body>Not audio</body></html>");
            } else {
                sendText(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private void sendFile(HttpExchange exchange, String name, boolean slow) throws IOException {
        Path file = assets.resolve(name).normalize();
        if (name.isEmpty() || !file.getParent().equals(assets) || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        int step = slow ? 1024 : data.length;
        for (int off = 0; off < data.length; off += step) {
            out.write(data, off, Math.min(step, data.length - off));
            if (slow) {
                out.flush();
                pause(100);
            }
        }
    }

    private void sendLive(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        try {
            if (now > MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "server full");
                return;
            }
            peak.accumulateAndGet(now, Math::max);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Sent at about the tone's own pace: a tenth of a second's bytes every 100 ms.
            int step = Math.max(1, bitrate * 1000 / 8 / 10);
            while (!Thread.currentThread().isInterrupted()) {
                for (int off = 0; off < tone.length; off += step) {
                    out.write(tone, off, Math.min(step, tone.length - off));
                    out.flush();
                    pause(100);
                }
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("server stopped", e);
        }
    }
}
