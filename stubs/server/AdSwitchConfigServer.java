// Stand-in of the ad SDK's remote switch config server, not the real service: it serves one
// config JSON (by default ad-switch-config.json next to this file) on 127.0.0.1 under
// /V1/fetchconfig/, with Last-Modified.
// Run by hand: java -cp target/classes server.AdSwitchConfigServer <port> [config.json]
// then start the app with -Dralredex.ad_hosts=http://127.0.0.1:<port>.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class AdSwitchConfigServer {

    public static final String DEFAULT_CONFIG = "stubs/server/ad-switch-config.json";

    private final HttpServer server;
    private volatile byte[] config;
    private volatile long lastModified;

    public AdSwitchConfigServer(int port, String configJson) throws IOException {
        setConfig(configJson);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/V1/fetchconfig/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Serves this config from now on, modified now.
     */
    public void setConfig(String configJson) {
        config = configJson.getBytes(StandardCharsets.UTF_8);
        lastModified = System.currentTimeMillis() / 1000 * 1000;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            byte[] body = config;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String file = args.length > 1 ? args[1] : DEFAULT_CONFIG;
        AdSwitchConfigServer server = new AdSwitchConfigServer(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("Ad switch config stand-in on http://127.0.0.1:" + server.getPort() + " serving " + file);
    }
}
