// Stand-in for the camera SDK's API server (dev-api.camera.example, api.camera.example), which can't
// be had: HTTPS on 127.0.0.2:443; gives clips and snippets ids, keeps every request and each part's bytes.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CameraApiServer {

    /** One request as received: method, path, headers (lower-case names) and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Every request received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Registered clips and snippets by id; a snippet's bytes by snippet id once uploaded. */
    public final Map<Integer, JsonObject> clips = new ConcurrentHashMap<>();
    public final Map<Integer, JsonObject> snippets = new ConcurrentHashMap<>();
    public final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
    /** refuse: answer success false; silent: close each connection without an answer. */
    public volatile boolean refuse;
    public volatile boolean silent;
    /** Requests whose path starts with hold stay unanswered while it is set. */
    public volatile String hold;

    private final HttpsServer server;
    private int nextId = 1;

    private CameraApiServer(HttpsServer server) {
        this.server = server;
    }

    public static CameraApiServer start() throws Exception {
        char[] password = System.getProperty("stubs.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        // TLS 1.2: the app's AndroidAsync SSL wrapper never finishes a JDK TLS 1.3 handshake
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        CameraApiServer stub = new CameraApiServer(https);
        https.createContext("/api/", stub::handle);
        https.start();
        return stub;
    }

    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The parts of a clip put together in their index order. */
    public byte[] upload(int clipId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        snippets.entrySet().stream()
                .filter(s -> s.getValue().get("clipId").getAsInt() == clipId && parts.containsKey(s.getKey()))
                .sorted((a, b) -> a.getValue().get("index").getAsInt() - b.getValue().get("index").getAsInt())
                .forEach(s -> out.writeBytes(parts.get(s.getKey())));
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
        requests.add(request);
        for (String held = hold; held != null && request.path.startsWith(held); held = hold) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (silent) {
            exchange.close(); // no headers sent: the connection is dropped
            return;
        }
        String route = request.method + " " + request.path;
        JsonObject data = new JsonObject();
        String message = "OK";
        boolean success = !refuse;
        if (success && route.equals("GET /api/version")) {
            data.addProperty("version", "1");
        } else if (success && route.equals("POST /api/Clip")) {
            data.addProperty("id", register(clips, request.json()));
        } else if (success && route.equals("POST /api/Snippet")) {
            JsonObject snippet = request.json();
            success = clips.containsKey(snippet.get("clipId").getAsInt());
            data.addProperty("id", success ? register(snippets, snippet) : 0);
        } else if (success && route.startsWith("POST /api/Snippet/")) {
            int id = Integer.parseInt(request.path.substring("/api/Snippet/".length()));
            byte[] file = filePart(request);
            success = snippets.containsKey(id) && file != null
                    && file.length == snippets.get(id).get("length").getAsInt();
            if (success) parts.put(id, file);
            data.addProperty("id", id);
        } else {
            success = false;
        }
        if (!success && !refuse) message = "Bad request";
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("filmilyResponseCode", success ? 200 : 400);
        answer.addProperty("message", refuse ? "Refused" : message);
        answer.add("data", data);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized int register(Map<Integer, JsonObject> records, JsonObject record) {
        records.put(nextId, record);
        return nextId++;
    }

    /** The bytes of the multipart body's part named "file", or null. */
    private static byte[] filePart(Request request) {
        String type = request.headers.getOrDefault("Content-Type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2); // data ends before CRLF
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
