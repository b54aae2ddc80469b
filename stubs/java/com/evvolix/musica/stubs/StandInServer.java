/*
 * Stand-in, not part of the app: one small HTTP server in place of the hosts that the playlists name and that
 * can't be had here (a file host for the remote tracks, the podcast feed host and a SHOUTcast radio server).
 * It serves the files under stubs/www, a live stream at /stream that plays the files of stubs/www/audio in a
 * loop, and that stream's SHOUTcast v1 status page at /7.html, computed from its own state.
 */
package com.evvolix.musica.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The port that the playlists' URLs name. */
    public static final int PORT = 8765;

    private static final int MAX_LISTENERS = 32;
    private static final int WAV_HEADER = 44;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final File root;
    private final long onAirSince = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private StandInServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Starts a server on the port, serving stubs/www of the working directory. */
    public static StandInServer start(int port) throws IOException {
        return start(port, new File("stubs/www"));
    }

    public static StandInServer start(int port, File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final StandInServer stub = new StandInServer(http, root);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    stub.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/7.html".equals(path)) {
            sendText(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body>" + status() + "</body></html>");
        } else if ("/stream".equals(path)) {
            stream(exchange);
        } else {
            File file = new File(root, path);
            if (path.contains("..") || !file.isFile()) {
                sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html", "<html><body>404 Not Found</body></html>");
            } else {
                sendFile(exchange, file);
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String status() throws IOException {
        File[] tracks = tracks();
        if (tracks.length == 0) {
            return currentListeners + ",0," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + ",0,";
        }
        File onAir = tracks[0];
        long loopLength = 0;
        for (File track : tracks) {
            loopLength += durationMillis(track);
        }
        // The title comes from the file names, picked by where the time since start falls in the
        // loop of track lengths; a real SHOUTcast server reports the title that its source sends.
        long position = loopLength > 0 ? (System.currentTimeMillis() - onAirSince) % loopLength : 0;
        for (File track : tracks) {
            long duration = durationMillis(track);
            if (position < duration) {
                onAir = track;
                break;
            }
            position -= duration;
        }
        String title = onAir.getName().replaceFirst("\\.wav$", "");
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                + bitrate(onAir) + "," + title;
    }

    private File[] tracks() {
        File[] files = new File(root, "audio").listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Sends the tracks in a loop at their own pace, as a WAV stream without an end. */
    private void stream(HttpExchange exchange) throws IOException {
        File[] tracks = tracks();
        if (tracks.length == 0) {
            sendText(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html", "<html><body>Stream offline</body></html>");
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Answers plain HTTP 200 with an endless WAV body that carries only the first track's
            // 44-byte header; a SHOUTcast v1 server answers ICY 200 OK and streams compressed
            // audio such as MP3.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] header = header(tracks[0]);
            out.write(header, 0, WAV_HEADER);
            while (true) {
                for (File track : tracks) {
                    byte[] data = read(track);
                    int bytesPerSecond = Math.max(1, bitrate(track) * 1000 / 8);
                    for (int offset = WAV_HEADER; offset < data.length; offset += bytesPerSecond / 10) {
                        out.write(data, offset, Math.min(bytesPerSecond / 10, data.length - offset));
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException e) {
            // The listener went away.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        String name = file.getName();
        String type = name.endsWith(".wav") ? "audio/x-wav"
                : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
        OutputStream out = exchange.getResponseBody();
        out.write(read(file));
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    private static byte[] header(File wav) throws IOException {
        byte[] header = new byte[WAV_HEADER];
        InputStream in = new FileInputStream(wav);
        try {
            if (in.read(header) < WAV_HEADER) {
                throw new IOException("Not a WAV file: " + wav);
            }
        } finally {
            in.close();
        }
        return header;
    }

    private static int littleEndian(byte[] b, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    /** Kilobits per second, from the WAV header's byte rate. */
    private static int bitrate(File wav) throws IOException {
        return littleEndian(header(wav), 28, 4) * 8 / 1000;
    }

    private static long durationMillis(File wav) throws IOException {
        int byteRate = littleEndian(header(wav), 28, 4);
        return byteRate > 0 ? (wav.length() - WAV_HEADER) * 1000 / byteRate : 0;
    }

    /** Runs the server until it is killed: [port] [www folder]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        start(port, root);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + root.getAbsolutePath());
    }
}
