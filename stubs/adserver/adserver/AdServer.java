/*
 * Stand-in for the ad network's server, which can't be had here. A small HTTP server on a loopback
 * port chosen at start: it answers ad requests from the placements in its data folder, serves the
 * creatives with byte ranges and records every request, reported ad events among them.
 *
 * Alone: java stubs/adserver/adserver/AdServer.java [data folder]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AdServer {

    /** The fields of an ad that name a file of the data folder, served under /files/. */
    private static final String[] FILE_FIELDS = {"landscape", "portrait", "video", "download"};

    /** placement.field = value, read from placements.properties. */
    public final Properties placements = new Properties();

    /** Every request: its path and query, then its Range header if it has one. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File dataDir;
    private final HttpServer server;

    public AdServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader reader = new FileReader(new File(dataDir, "placements.properties"))) {
            placements.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The recorded requests to a path, such as /ad or /event. */
    public List<Map<String, String>> requestsTo(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                String[] parts = request.split("[? ]", 2);
                if (parts[0].equals(path)) {
                    found.add(query(parts.length > 1 ? parts[1] : ""));
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range));
        try {
            if (path.equals("/ad")) {
                send(exchange, 200, ad(query(query).get("placement_id")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/event")) {
                send(exchange, 200, new byte[0]);
            } else if (path.equals("/requests")) {
                send(exchange, 200, String.join("\n", requests).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && new File(dataDir, path.substring(7)).isFile()) {
                sendFile(exchange, new File(dataDir, path.substring(7)), range);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (IOException e) {
            // The client went away, as a paused download does.
        } finally {
            exchange.close();
        }
    }

    /** {"ads":[...]} with the placement's ad, or no ad for a placement that the data lacks. */
    private String ad(String placement) throws IOException {
        String type = placements.getProperty(placement + ".type");
        if (type == null) {
            return "{\"ads\":[]}";
        }
        StringBuilder json = new StringBuilder("{\"ads\":[{\"id\":\"" + placement + "\",\"type\":\"" + type + "\"");
        json.append(",\"package\":\"").append(placements.getProperty(placement + ".package", "")).append('"');
        for (String field : FILE_FIELDS) {
            String name = placements.getProperty(placement + "." + field);
            if (name != null) {
                json.append(",\"").append(field).append("\":\"").append(url()).append("/files/").append(name).append('"');
            }
        }
        String video = placements.getProperty(placement + ".video");
        if (video != null) {
            String md5 = placements.getProperty(placement + ".videoMd5", md5(Files.readAllBytes(new File(dataDir, video).toPath())));
            json.append(",\"videoMd5\":\"").append(md5).append('"');
        }
        return json.append("}]}").toString();
    }

    /** The whole file, or from a "bytes=start-[end]" range on, with its MD5 as the ETag. */
    private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, data);
            return;
        }
        String[] bounds = range.substring(6).split("-", 2);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        if (start > end) {
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, start, end + 1));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File(args.length > 0 ? args[0] : "stubs/adserver/data"));
        System.out.println("Ad server stand-in at " + server.url() + " (recorded requests: " + server.url() + "/requests)");
    }
}
