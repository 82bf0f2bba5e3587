/*
 * Stand-in for the app's server: a small HTTP server on 127.0.0.1 that answers every endpoint the
 * app calls (form POST in, JSON out) from the state in {@link Store}, and serves images as plain
 * one-colour placeholders. Tests and the start command run it in-process; {@link #start()} points
 * the app at it through the ppwn.server settings.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

public final class AppServer {
    /** An endpoint: answers a request from the store's state. */
    public interface Handler {
        JSONObject handle(Req req) throws Exception;
    }

    private static AppServer instance;

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    public final Store store;
    public final String base;

    private AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store = new Store(base);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        HomeRoutes.register(this);
        ItemRoutes.register(this);
        NotifyRoutes.register(this);
        DriverRoutes.register(this);
        AccountRoutes.register(this);
        CartRoutes.register(this);
        ListsRoutes.register(this);
        MessageRoutes.register(this);
        OrderRoutes.register(this);
    }

    /** Starts the server once and points the app's settings at it; returns its base address. */
    public static synchronized AppServer start() {
        if (instance == null) {
            try {
                instance = new AppServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("ppwn.server", instance.base);
            System.setProperty("ppwn.server.app", instance.base);
            System.setProperty("ppwn.server.rtd", instance.base);
        }
        return instance;
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", placeholderPng(path));
                return;
            }
            File page = new File("stubs/server" + path + ".html");
            if (path.startsWith("/pages/") && page.isFile()) {
                send(ex, 200, "text/html", Files.readAllBytes(page.toPath()));
                return;
            }
            Handler handler = routes.get(path);
            if (handler == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req req = new Req(ex.getRequestMethod(), path, parseForm(ex), ex.getRequestHeaders().getFirst("Authorization"), store);
            JSONObject body;
            synchronized (store) {
                body = handler.handle(req);
            }
            send(ex, req.status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        String text = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        String body = out.toString(StandardCharsets.UTF_8);
        if (!body.isEmpty()) text = text == null ? body : text + "&" + body;
        Map<String, String> form = new HashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 16x16 PNG of one colour, taken from the image's name. */
    static byte[] placeholderPng(String name) throws IOException {
        int rgb = name.hashCode() & 0xFFFFFF;
        int size = 16;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = deflater.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.write(t);
        png.write(data);
        long c = crc.getValue();
        png.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
