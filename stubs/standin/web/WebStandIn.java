// Stand-in for the web services the app calls over the network (hosts that can't be reached from
// here). The JVM resolves their host names to this machine through the hosts file beside this
// class (-Djdk.net.hosts.file), and this server answers on 127.0.0.1 at the port the app's URL
// uses (the loopback address the hosts file gives the host). Each service registers its endpoints
// by host, port and path; requests are dispatched on the Host header, so several services can
// share a port. Port 443 speaks TLS with the key made at build time (system property
// standin.web.keystore, see scripts/standin-tls.sh). Only loopback is bound.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStandIn {

    // "address:port" -> server
    private static final Map<String, HttpServer> servers = new HashMap<>();
    // "host:port" -> path prefix -> handler
    private static final Map<String, Map<String, HttpHandler>> endpoints = new HashMap<>();
    private static boolean started;

    private WebStandIn() {
    }

    /** Starts every service's endpoints once; they stop when stop() runs or the JVM exits. */
    public static synchronized void start() throws IOException {
        if (started) return;
        started = true;
        OpenWeatherMap.register();
        LinkedServices.register();
        Runtime.getRuntime().addShutdownHook(new Thread(WebStandIn::stop));
    }

    public static synchronized void stop() {
        for (HttpServer server : servers.values()) server.stop(0);
        servers.clear();
        endpoints.clear();
        started = false;
    }

    /** Answers requests for host:port whose path starts with pathPrefix. */
    static synchronized void endpoint(String host, int port, String pathPrefix, HttpHandler handler) throws IOException {
        endpoints.computeIfAbsent(host.toLowerCase() + ":" + port, k -> new LinkedHashMap<>()).put(pathPrefix, handler);
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IOException(host + " is not mapped to loopback in the hosts file");
        String key = address.getHostAddress() + ":" + port;
        if (!servers.containsKey(key)) {
            HttpServer server;
            try {
                InetSocketAddress socket = new InetSocketAddress(address, port);
                if (port == 443) {
                    HttpsServer https = HttpsServer.create(socket, 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(tls()));
                    server = https;
                } else {
                    server = HttpServer.create(socket, 0);
                }
            } catch (BindException e) {
                // Another run on this machine (its own stand-in) holds the port: that one answers.
                System.err.println("WebStandIn: " + key + " is in use, not serving it here: " + e.getMessage());
                return;
            }
            server.createContext("/", exchange -> dispatch(port, exchange));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "web-stand-in-" + port);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.put(key, server);
        }
    }

    private static SSLContext tls() throws IOException {
        char[] pass = "standin".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.web.keystore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void dispatch(int port, HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        HttpHandler found = null;
        String foundPrefix = "";
        Map<String, HttpHandler> byPath;
        synchronized (WebStandIn.class) {
            byPath = endpoints.get(host + ":" + port);
        }
        if (byPath != null) {
            for (Map.Entry<String, HttpHandler> e : byPath.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > foundPrefix.length()) {
                    found = e.getValue();
                    foundPrefix = e.getKey();
                }
            }
        }
        if (found == null) {
            respond(exchange, 404, "application/json", "{\"message\":\"not found\"}");
        } else {
            found.handle(exchange);
        }
    }

    /** The request's query parameters, decoded (the first value of each name). */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(name, value);
        }
        return params;
    }

    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
