// Stand-in for the stickers.cloud API, which can't be reached here: an HTTPS server on
// 127.0.0.1:443 doing the real work on its own packs (packs.tsv beside this file, with
// solid-colour placeholder images it makes itself): trends, search by title, category, a pack by
// its slug, the sticker files, and uploads that add a pack made of a zip's files.
package cloud.stickers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StickersCloudServer {

    private static final String FILES_URL = "https://api.stickers.cloud/v1/files/";
    private static final List<Pack> packs = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private static class Pack {
        final String slug, title, category;
        final boolean isPublic;
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Pack(String slug, String title, String category, boolean isPublic) {
            this.slug = slug;
            this.title = title;
            this.category = category;
            this.isPublic = isPublic;
        }
    }

    /** Starts the server once, with the key store named by -Dtest.tls.keystore. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/cloud/stickers/packs.tsv"))) {
            if (!line.startsWith("#")) {
                String[] fields = line.split("\t");
                Pack pack = new Pack(fields[0], fields[1], fields[2], true);
                for (String name : fields[3].split(",")) {
                    pack.files.put(name, placeholder(name));
                }
                packs.add(pack);
            }
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StickersCloudServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.7f, 0.9f).getRGB();
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String api = "/v1/app/stickers/";
        Pack found;
        if (path.startsWith("/v1/files/")) {
            String[] segments = path.split("/");
            found = find(segments[3]);
            byte[] file = found == null || segments.length < 5 ? null : found.files.get(segments[4]);
            send(exchange, file == null ? 404 : 200, "image/png", file == null ? new byte[0] : file);
        } else if (path.equals("/v1/app/creation/androidwhatdir") && exchange.getRequestMethod().equals("POST")) {
            upload(exchange);
        } else if (path.equals(api + "trends")) {
            sendPacks(exchange, pack -> pack.isPublic);
        } else if (path.equals(api + "search")) {
            String query = queryParameter(exchange, "query").toLowerCase(Locale.ROOT);
            sendPacks(exchange, pack -> pack.isPublic && pack.title.toLowerCase(Locale.ROOT).contains(query));
        } else if (path.startsWith(api + "category/")) {
            String category = path.substring((api + "category/").length());
            sendPacks(exchange, pack -> pack.isPublic && pack.category.equals(category));
        } else if (path.startsWith(api + "slug/") && (found = find(path.substring((api + "slug/").length()))) != null) {
            sendJson(exchange, "{\"result\":{\"pack\":" + json(found) + "}}");
        } else {
            sendJson(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static Pack find(String slug) {
        for (Pack pack : packs) {
            if (pack.slug.equals(slug)) {
                return pack;
            }
        }
        return null;
    }

    /** Reads the multipart fields and the zip; every zip entry but the tray becomes a sticker. */
    private static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] zip = null;
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find()) {
                continue;
            }
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headersEnd).contains("filename=")) {
                zip = content;
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        if (zip == null || !fields.containsKey("title")) {
            sendJson(exchange, 400, "{\"error\":\"title and file are required\"}");
            return;
        }
        String title = URLDecoder.decode(fields.get("title"), StandardCharsets.UTF_8);
        String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + "-" + (packs.size() + 1);
        Pack pack = new Pack(slug, title, "", !"true".equals(fields.get("private")));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.getName().equals(fields.get("tray_icon"))) {
                    pack.files.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        packs.add(pack);
        sendJson(exchange, "{\"result\":{\"url\":\"https://stickers.cloud/pack/" + slug + "\"}}");
    }

    private static void sendPacks(HttpExchange exchange, Predicate<Pack> filter) throws IOException {
        List<String> found = new ArrayList<>();
        for (Pack pack : packs) {
            if (filter.test(pack)) {
                found.add(json(pack));
            }
        }
        sendJson(exchange, "{\"result\":{\"packs\":[" + String.join(",", found) + "]}}");
    }

    private static String json(Pack pack) {
        List<String> stickers = new ArrayList<>();
        for (String name : pack.files.keySet()) {
            stickers.add("{\"sticker_src\":\"" + FILES_URL + pack.slug + "/" + name + "\"}");
        }
        return "{\"slug\":\"" + pack.slug + "\",\"title\":\"" + pack.title.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"stickers\":[" + String.join(",", stickers) + "]}";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        sendJson(exchange, 200, json);
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
