/*
 * Stand-in for the two servers the app talks to and that can't be had here:
 * - the stamp server (stamp-app.example): http on port 80 serves the stamp images /and/img/*.png
 *   from the folder stubs/img;
 * - the push/announcement server (app.app-reach.com): /api/1/ad/ on http, /api/1/register/ and
 *   /api/1/report/ on https (port 443), answering the XML the app parses.
 * It listens on 127.0.0.1; stubs/hosts points both host names there. It keeps what it received.
 *
 * Alone: java stubs/StubServer.java KEYSTORE.p12 [ANNOUNCEMENT_URL]   (as root: ports 80 and 443)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final String STORE_PASSWORD = "changeit";

    /** Service codes and their API keys. */
    public final Map<String, String> serviceKeys = Collections.synchronizedMap(new HashMap<String, String>());
    /** uuid -> devicetoken, from /register/. */
    public final Map<String, String> registered = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** apns_id of each open report, from /report/. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Path of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** uuids the server has ordered to stop (answered 99). */
    public final Set<String> stopped = Collections.synchronizedSet(new HashSet<String>());
    /** The announcement /ad/ answers; empty for none. */
    public volatile String announcement = "";

    private final Path images;
    private final HttpServer http;
    private final HttpsServer https;

    public StubServer(Path images, Path keyStore) throws Exception {
        this.images = images;
        serviceKeys.put("YOUR_SERVICE_CODE", "YOUR_API_KEY");
        serviceKeys.put("motorshow_th", "YOUR_SERVICE_PASS");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/and/img/", this::image);
        http.createContext("/api/1/ad/", exchange -> api(exchange, "ad"));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/1/register/", exchange -> api(exchange, "register"));
        https.createContext("/api/1/report/", exchange -> api(exchange, "report"));
    }

    public StubServer start() {
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void image(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        Path file = images.resolve(exchange.getRequestURI().getPath().substring("/and/img/".length()));
        if (!Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    private void api(HttpExchange exchange, String call) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String key = serviceKeys.get(form.get("service_code"));
        String code;
        String extra = "";
        if (key == null) {
            code = "11";
        } else if (!md5(key + form.get("datetime") + form.get("service_code")).equals(form.get("cd"))) {
            code = "12";
        } else if (stopped.contains(form.get("uuid"))) {
            code = "99";
        } else {
            code = "0";
            if (call.equals("register")) {
                registered.put(form.get("uuid"), form.get("devicetoken"));
            } else if (call.equals("report")) {
                reports.add(form.get("apns_id"));
            } else {
                extra = "<url><![CDATA[" + announcement + "]]></url>";
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result_code>" + code + "</result_code>"
                + extra + "</response>";
        reply(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String md5(String src) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Path here = Path.of("stubs", "img");
        StubServer server = new StubServer(here, Path.of(args[0])).start();
        if (args.length > 1) {
            server.announcement = args[1];
        }
        System.out.println("stand-in listening on 127.0.0.1:80 and :443");
    }
}
