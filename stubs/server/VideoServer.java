// Stand-in for the app's backend (vendor.example, content.vendor.example, videos.example,
// api.videoapp.example), which cannot be reached here: one small HTTP server for all four hosts.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort settings, and over HTTPS
// through https.proxyHost/https.proxyPort, whose CONNECT tunnels end at a TLS server with a
// certificate for the four hosts (made with keytool into target/stub-server.p12; trust() lets a
// JVM trust it); it answers by path. Users, tokens and watch history are kept in memory; the
// videos come from catalogue.tsv and the app settings from settings.properties beside this file;
// the privacy page is the app's own.
// Run from the project's root.
// Run: java stubs/server/VideoServer.java <port> <https-port>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VideoServer {

    static final class User {
        final int id;
        final String key;
        String appVersion;
        String token;

        User(int id, String key, String appVersion) {
            this.id = id;
            this.key = key;
            this.appVersion = appVersion;
        }
    }

    final Path dir;
    final Properties settings = new Properties();
    final Map<Integer, String> categories = new LinkedHashMap<>();
    int defaultCategory;
    public final List<String[]> videos = new ArrayList<>();
    final Map<Integer, User> users = new HashMap<>();
    /** One entry per recorded watch: user id, video id, play duration, duration. */
    public final List<int[]> history = Collections.synchronizedList(new ArrayList<>());
    /** The lines printed, one per request. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    static final Path KEYSTORE = Paths.get("target/stub-server.p12");
    static final char[] PASSWORD = "stand-in".toCharArray();

    public VideoServer(Path dir) throws IOException {
        this.dir = dir;
        try (Reader reader = Files.newBufferedReader(dir.resolve("settings.properties"))) {
            settings.load(reader);
        }
        for (String line : Files.readAllLines(dir.resolve("catalogue.tsv"))) {
            String[] f = line.split("\t");
            if (f[0].equals("C")) {
                categories.put(Integer.parseInt(f[1]), f[2]);
                if (f.length > 3) {
                    defaultCategory = Integer.parseInt(f[1]);
                }
            } else if (f[0].equals("V")) {
                videos.add(f);
            }
        }
    }

    public void start(int port, int httpsPort) throws IOException, GeneralSecurityException, InterruptedException {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=videos.example", "-validity", "3650",
                    "-ext", "SAN=dns:vendor.example,dns:content.vendor.example,dns:videos.example,dns:api.videoapp.example",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(), "-storepass", new String(PASSWORD))
                    .inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        ServerSocket front = new ServerSocket(httpsPort, 50, InetAddress.getLoopbackAddress());
        Thread tunnels = new Thread(() -> tunnel(front, https.getAddress().getPort()));
        tunnels.setDaemon(true);
        tunnels.start();

        // Last, so that once this port answers, both sides are up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** Lets this JVM's HTTPS connections trust the stand-in's certificate alone. */
    public static void trust() throws IOException, GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    // Each CONNECT request is answered, then its bytes are piped both ways to the TLS server.
    private static void tunnel(ServerSocket front, int target) {
        while (true) {
            try {
                Socket client = front.accept();
                Socket tls = new Socket(InetAddress.getLoopbackAddress(), target);
                client.setTcpNoDelay(true);
                tls.setTcpNoDelay(true);
                InputStream in = client.getInputStream();
                // Unlike an HTTPS proxy, which would open a tunnel to the host and port named in
                // the CONNECT line, this never parses the request head or checks its method: it
                // reads and drops bytes until the blank line, with ends counting how much of
                // \r\n\r\n has matched so far and restarting at 1 on a stray \r. Every tunnel then
                // goes to the local TLS server, and the 200 reply is sent even if the stream ended
                // before the blank line.
                for (int b, ends = 0; ends < 4 && (b = in.read()) != -1; ) {
                    ends = b == "\r\n".charAt(ends % 2) ? ends + 1 : b == '\r' ? 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, tls);
                pipe(tls.getInputStream(), client);
            } catch (IOException e) {
                System.out.println("[server] tunnel: " + e);
            }
        }
    }

    private static void pipe(InputStream in, Socket to) {
        Thread thread = new Thread(() -> {
            try (to) {
                in.transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        String path = uri.getPath();
        byte[] body;
        String type = "application/json";
        String did;
        synchronized (this) {
            if (path.startsWith("/thumbs/")) {
                body = Files.readAllBytes(dir.resolve("placeholder.png"));
                type = "image/png";
                did = "placeholder image";
            } else if (path.equals("/privacy_policy.html")) {
                body = Files.readAllBytes(dir.resolve("../../src/main/assets/privacypolicy.html"));
                type = "text/html";
                did = "privacy page";
            } else {
                // A forward proxy would pass an absolute-form request on to the host it names, but
                // here all four hosts are served alike, by path alone, so a path gets the same
                // answer on each of them and the host appears only in the log line.
                String json = answer(path, q);
                did = json == null ? "not found" : json.length() > 120 ? json.substring(0, 120) + "..." : json;
                body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
            }
        }
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String line = exchange.getRequestMethod() + " " + (exchange instanceof HttpsExchange ? "https://" : "http://") + host + path
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " -> " + did;
        log.add(line);
        System.out.println("[server] " + line);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    String answer(String path, Map<String, String> q) {
        switch (path) {
            case "/common/get_app_status.php": {
                int latest = Integer.parseInt(settings.getProperty("latest_version_code"));
                boolean update = number(q.get("version_code")) < latest;
                return "{\"ad_state\":" + settings.getProperty("ad_state") + ",\"ad_count\":" + settings.getProperty("ad_count")
                        + ",\"update\":" + update + ",\"update_link\":" + str(settings.getProperty("update_link", ""))
                        + ",\"link\":" + str("http://play.google.com/store/apps/details?id=" + q.getOrDefault("package_name", "")) + "}";
            }
            case "/v2/create_user.php": {
                String key = q.getOrDefault("key", "");
                if (key.isEmpty()) {
                    return fail();
                }
                User user;
                if (q.containsKey("id")) {
                    user = users.get(number(q.get("id")));
                    if (user == null) {
                        return fail();
                    }
                } else {
                    user = users.values().stream().filter(u -> u.key.equals(key)).findFirst().orElse(null);
                    if (user == null) {
                        user = new User(users.size() + 1, key, null);
                        users.put(user.id, user);
                    }
                }
                user.appVersion = q.get("app_version");
                return "{\"success\":true,\"id\":" + user.id + "}";
            }
            case "/v2/update_gcm_token.php": {
                User user = users.get(number(q.get("user_id")));
                String token = q.getOrDefault("token", "");
                if (user == null || token.isEmpty() || token.equals("null")) {
                    return fail();
                }
                user.token = token;
                user.appVersion = q.getOrDefault("app_version", user.appVersion);
                return "{\"success\":true}";
            }
            case "/v2/get_categories.php": {
                StringBuilder sb = new StringBuilder("{\"success\":true,\"categories\":[");
                for (Map.Entry<Integer, String> c : categories.entrySet()) {
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                            .append("{\"id\":").append(c.getKey()).append(",\"title\":").append(str(c.getValue())).append("}");
                }
                return sb.append("],\"default\":").append(defaultCategory).append("}").toString();
            }
            case "/v2/get_category_videos.php": {
                List<String[]> list = inCategory(number(q.get("category")));
                int start = Math.max(0, number(q.get("start")));
                int end = Math.min(list.size(), start + Math.max(0, number(q.get("length"))));
                return "{\"success\":true,\"total\":" + list.size() + ",\"videos\":"
                        + videoArray(start < end ? list.subList(start, end) : List.of()) + "}";
            }
            case "/v2/get_similar_videos.php": {
                String[] video = video(number(q.get("id")));
                if (video == null) {
                    return fail();
                }
                List<String[]> list = new ArrayList<>(inCategory(Integer.parseInt(video[2])));
                list.remove(video);
                return "{\"success\":true,\"videos\":" + videoArray(list) + "}";
            }
            case "/v2/add_to_history.php": {
                int userId = number(q.get("user_id"));
                int videoId = number(q.get("video_id"));
                if (!users.containsKey(userId) || video(videoId) == null) {
                    return fail();
                }
                history.add(new int[]{userId, videoId, number(q.get("play_duration")), number(q.get("duration"))});
                return "{\"success\":true}";
            }
            default:
                return null;
        }
    }

    private List<String[]> inCategory(int category) {
        List<String[]> list = new ArrayList<>();
        for (String[] v : videos) {
            if (Integer.parseInt(v[2]) == category) {
                list.add(v);
            }
        }
        return list;
    }

    private String[] video(int id) {
        for (String[] v : videos) {
            if (Integer.parseInt(v[1]) == id) {
                return v;
            }
        }
        return null;
    }

    // A catalogue line: V, id, category, key, title, time, release_time, play_outside.
    private static String videoArray(List<String[]> list) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] v : list) {
            sb.append(sb.length() > 1 ? "," : "")
                    .append("{\"id\":").append(v[1])
                    .append(",\"title\":").append(str(v[4]))
                    .append(",\"key\":").append(str(v[3]))
                    .append(",\"time\":").append(v[5])
                    .append(",\"release_time\":").append(str(v[6]))
                    .append(",\"url\":").append(str("http://www.youtube.com/watch?v=" + v[3]))
                    .append(",\"play_outside\":").append(v[7])
                    .append(",\"image\":").append(str("http://videos.example/thumbs/" + v[1] + ".png"))
                    .append("}");
        }
        return sb.append("]").toString();
    }

    private static String fail() {
        return "{\"success\":false}";
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        VideoServer server = new VideoServer(Paths.get("stubs/server"));
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("[server] listening on 127.0.0.1:" + args[0] + ", HTTPS proxy on " + args[1]);
    }
}
